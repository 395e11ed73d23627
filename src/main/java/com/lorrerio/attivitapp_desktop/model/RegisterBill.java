/*
 * Read-only view of a register bill: its product lines and final amount, which this class never
 * sets.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.util.List;

public class RegisterBill {

    private List<RegisterProduct> products;
    private double amount; //prezzo finale scontrino

    public List<RegisterProduct> getProducts() {
        return products;
    }

    public double getAmount() {
        return amount;
    }
}
