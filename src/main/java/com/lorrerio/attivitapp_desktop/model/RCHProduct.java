/*
 * Plain data holder for one product line read from a register: local id, name, quantities, price,
 * note and numeric codes, with accessors only for name and local id.
 */
package com.lorrerio.attivitapp_desktop.model;

/**
 * Classe prodotto usata per comunicare con il backend durante una risposta dal register. Sostanzialmente è un prodotto semplice, senza riferimenti ai campi di lorrerio presenti poi nell'item.
 */
public class RCHProduct {

    private String name;
    private String local_id; //id del prodotto locale al register
    private int quantity;  //quantità di prodotto come letta dallo scontrino del register
    private String note;
    private int category;
    private double prize;
    private int type;
    private int VAT_value;
    private int sale_measure;
    /**
     * Kept as a double, separate from the whole-number quantity, so fractional sold quantities fit
     * here.
     */
    private double quantity_sold;

    public RCHProduct() {
    }

    /**
     * Copies every value unchanged; afterwards only local_id can be changed through this class.
     */
    public RCHProduct(String name, String local_id, int quantity, String note, int category,
                      double prize, int type, int VAT_value, int sale_measure, double quantity_sold) {
        this.name = name;
        this.local_id = local_id;
        this.quantity = quantity;
        this.note = note;
        this.category = category;
        this.prize = prize;
        this.type = type;
        this.VAT_value = VAT_value;
        this.sale_measure = sale_measure;
        this.quantity_sold = quantity_sold;
    }

    public String getLocal_id() {
        return local_id;
    }

    public String getName() {
        return name;
    }

    public void setLocal_id(String local_id) {
        this.local_id = local_id;
    }
}
