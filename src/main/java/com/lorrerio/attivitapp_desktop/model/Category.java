/*
 * Holds a single category name, package-private and without accessors.
 */
package com.lorrerio.attivitapp_desktop.model;

class Category {
    private String name;

    public Category(String name) {
        this.name = name;
    }
}
