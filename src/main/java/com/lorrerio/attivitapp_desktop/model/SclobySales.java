/*
 * One sale record with id, name, final amount, seller and closing time; only the final amount has
 * a getter.
 */
package com.lorrerio.attivitapp_desktop.model;

public class SclobySales {

    private int id;
    private String name;
    private double final_amount;
    private String seller_name;
    private String closed_at;

    public double getFinal_amount() {
        return final_amount;
    }
}
