/*
 * Builds the body for registering a receipt: user, pass hash and content, amount, one flag per
 * entry channel, and optional booster, subscription, wallet and gift card data. Both constructors
 * set generated_at in UTC; the full constructor first chains to the empty one to do this. Booster
 * effects build up through setMultiplier, setAddition and addBoosterId, so a caller calls each of
 * them once per booster applied.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ReceiptPost implements Serializable {

    private String user_id;
    private String hash_pass;
    private Boolean from_qr_code;
    private Boolean from_scan;
    private Boolean from_numpad;
    private Boolean from_search;
    private Boolean from_first_time;
    private Integer addition;
    private Double multiplier;
    private double amount;
    private String generated_at;
    private String pass_content;
    private String subscription_id;
    private Double wallet_amount;
    private Boolean from_giftcard;

    private List<String> booster_ids;

    private Boolean from_rch_bill;

    /**
     * Sets only the timestamp; every other field stays null or zero until it is set, including the
     * channel flags.
     */
    public ReceiptPost() {
        SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        parserSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.generated_at = parserSDF.format(new Date());
    }

    /**
     * Calls this() first so the timestamp exists. The five Boolean flags are unboxed, so null
     * throws NullPointerException; false is stored as null and true as true, so only the channels
     * used carry a value.
     */
    public ReceiptPost(String user_id, double total, String hash_pass, String pass_content, Boolean from_qr_code, Boolean from_first_time, Boolean from_scan, Boolean from_numpad, Boolean from_search) {
        this();
        this.user_id = user_id;
        this.amount = total;
        this.hash_pass = hash_pass;
        if (!from_qr_code)
            this.from_qr_code = null;
        else
            this.from_qr_code = true;
        if (!from_scan)
            this.from_scan = null;
        else
            this.from_scan = true;
        if (!from_first_time)
            this.from_first_time = null;
        else
            this.from_first_time = true;
        if (!from_numpad)
            this.from_numpad = null;
        else
            this.from_numpad = true;
        if (!from_search)
            this.from_search = null;
        else
            this.from_search = true;
        this.pass_content = pass_content;
    }

    public void setAmount(float total) {
        this.amount = total;
    }

    public double getAmount() {
        return amount;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getHash_pass() {
        return hash_pass;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setHash_pass(String hash_pass) {
        this.hash_pass = hash_pass;
    }

    public void setFrom_rch_bill(boolean from_rch_bill) {
        this.from_rch_bill = from_rch_bill;
    }

    public String getGenerated_at() {
        return generated_at;
    }

    /**
     * Adds to the current value instead of replacing it: the first call stores its value and later
     * calls add to it. Example: 1.5 then 0.5 gives 2.0. This class gives no way to reset it to
     * null.
     */
    public void setMultiplier(Double multiplier) {
        if (this.multiplier == null)
            this.multiplier = multiplier;
        else
            this.multiplier += multiplier;
    }

    /**
     * Same adding rule for the integer bonus: 5 then 10 gives 15.
     */
    public void setAddition(Integer addition) {
        if (this.addition == null)
            this.addition = addition;
        else
            this.addition += addition;
    }

    public Integer getAddition() {
        return addition;
    }

    public Double getMultiplier() {
        return multiplier;
    }

    /**
     * The list is created on first use, so booster_ids stays null when no booster is added;
     * duplicates are kept.
     */
    public void addBoosterId(String boosterId) {
        if (booster_ids == null)
            booster_ids = new ArrayList<>();
        booster_ids.add(boosterId);
    }

    public void setSubscription_id(String subscription_id) {
        this.subscription_id = subscription_id;
    }

    public void setWalletAmount(Double amount) {
        this.wallet_amount = amount;
    }

    public Double getWallet_amount() {
        return wallet_amount;
    }

    public void setFrom_giftcard(Boolean from_giftcard) {
        this.from_giftcard = from_giftcard;
    }
}
