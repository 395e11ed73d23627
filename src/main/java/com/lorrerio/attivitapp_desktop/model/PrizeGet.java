/*
 * Package-private count of prizes taken per product id, read by CurrentUser.canGetPrize.
 */
package com.lorrerio.attivitapp_desktop.model;

class PrizeGet {
    private String product_id;
    private int prizes_count;

    public String getProduct_id() {
        return product_id;
    }

    public int getPrizes_count() {
        return prizes_count;
    }
}
