/*
 * One bill line with id, name, quantity and unit price; it has no accessors.
 */
package com.lorrerio.attivitapp_desktop.model;

public class RegisterProduct {
    private String id;
    private String name;

    private int quantity;

    private double price; // prezzo singolo prodotto
}
