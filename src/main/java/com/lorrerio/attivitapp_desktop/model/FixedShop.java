/*
 * Shop subclass that exposes the inherited id through a public getter.
 */
package com.lorrerio.attivitapp_desktop.model;

public class FixedShop extends Shop {
    public FixedShop() {
        super();
    }

    public String getId() {
        return super.id;
    }
}
