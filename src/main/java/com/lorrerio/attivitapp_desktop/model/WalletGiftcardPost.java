/*
 * Immutable request body for a gift card wallet operation. It holds the current user's id, the
 * amount, the pass and a giftcard flag that is always true. It also holds a UTC creation
 * timestamp, all fixed at construction.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WalletGiftcardPost {
    private final String user_id;
    private final String generated_at;
    private final Integer amount;
    private final boolean giftcard;
    private final Pass pass;

    public WalletGiftcardPost(Integer amount, Pass pass) {
        // Reads the CurrentUser singleton, so that user must be set before this object is built.
        user_id = CurrentUser.getInstance().getId();
        this.amount = amount;
        giftcard = true;

        SimpleDateFormat parserSDF=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        parserSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
        generated_at= parserSDF.format(new Date());

        this.pass = pass;
    }

    public Integer getAmount() {
        return amount;
    }

    public Pass getPass() {
        return pass;
    }
}
