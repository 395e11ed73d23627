/*
 * Holds a final amount and a flag, with no accessors and nothing set beyond defaults.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.io.Serializable;

public class ReceiptTilby implements Serializable {

    private double final_amount;
    private boolean tilby;

    public ReceiptTilby() {
    }
}
