/*
 * Holds the data for redeeming a prize: product and user ids, a pass hash, the prize's coin cost
 * and the user's coin balance, one flag per entry channel and a creation timestamp. The full
 * constructor fills generated_at once, so it records when the object was built, not when it is
 * used. After construction, setters can change only the ids, the hash, the coin cost and the
 * cancelled flag.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PrizePost implements Serializable {

    private String product_id;
    private String user_id;
    private String hash_pass;
    private int prize_coins;
    private int user_coins;
    private Boolean from_qr_code;
    private Boolean from_scan;
    private Boolean from_numpad;
    private String generated_at;
    private boolean cancelled;

    public PrizePost() {
    }

    /**
     * The three Boolean arguments are unboxed, so passing null throws NullPointerException. A
     * false flag is stored as null and a true one as true, so only the channels actually used
     * carry a value: from_scan=false with from_numpad=true leaves from_scan null and from_numpad
     * true.
     */
    public PrizePost(String product_id, String user_id, String hash_pass, int prize_coins, int user_coins, Boolean from_qr_code, Boolean from_scan, Boolean from_numpad) {
        this.product_id = product_id;
        this.user_id = user_id;
        this.hash_pass = hash_pass;
        this.prize_coins = prize_coins;
        this.user_coins = user_coins;
        if (!from_qr_code)
            this.from_qr_code = null;
        else
            this.from_qr_code = true;
        if (!from_scan)
            this.from_scan = null;
        else
            this.from_scan = true;
        if (!from_numpad)
            this.from_numpad = null;
        else
            this.from_numpad = true;
        SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        parserSDF.setTimeZone(TimeZone.getTimeZone("UTC+1"));
        this.generated_at = parserSDF.format(new Date());
    }

    public int getPrize_coins() {
        return prize_coins;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setPrize_coins(int prize_coins) {
        this.prize_coins = prize_coins;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getHash_pass() {
        return hash_pass;
    }

    public void setHash_pass(String hash_pass) {
        this.hash_pass = hash_pass;
    }

    public boolean isFrom_qr_code() {
        // from_qr_code is null when the prize was not redeemed through a QR code
        return from_qr_code != null && from_qr_code;
    }
}
