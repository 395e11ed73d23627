/*
 * One opening interval of a day, read by Shop.isShopOpenedNow as HH:mm strings.
 */
package com.lorrerio.attivitapp_desktop.model;

public class ShopTimeTablesDay {
    private String end;
    private String start;

    public String getEnd() {
        return end;
    }

    public String getStart() {
        return start;
    }
}
