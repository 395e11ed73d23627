/*
 * Request body for a wallet top-up asked for on the tablet: the customer's id, the amount, the
 * pass, a wallet flag and a UTC creation timestamp. It arrives as a data message and is sent on
 * unchanged.
 */
package com.lorrerio.attivitapp_desktop.model;

public class WalletPost {
    private String user_id;
    private String generated_at;
    private Integer amount;
    private boolean wallet;
    private Pass pass;

    public Integer getAmount() {
        return amount;
    }
}
