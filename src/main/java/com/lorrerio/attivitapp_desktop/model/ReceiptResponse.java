/*
 * Holds the coin outcome of a receipt: the user's balance, the coins earned, the amount and
 * optional booster data. Base coins are ten per unit of amount, truncated by an int cast, and the
 * booster constructor then applies the multiplier and then the addition.
 * getReceipt_coinsWithoutExtra recomputes the base from the amount, so it ignores boosters. Every
 * public constructor chains to the private one, which only sets a UTC timestamp.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ReceiptResponse implements Serializable {

    protected int user_coins;
    protected int receipt_coins;
    protected boolean error;
    private boolean is_first_time;
    private double receipt_amount;
    private String generated_at;
    private Double multiplier;
    private Integer addition;
    private Boolean is_from_giftcard;
    private Double wallet_amount;
    private String last_receipt_at;
    private String subscription_id;

    private ReceiptResponse() {
        SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        parserSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.generated_at = parserSDF.format(new Date());
    }

    /**
     * The int cast truncates: 12.34 gives 123 coins, and 0.05 gives 0.
     */
    public ReceiptResponse(int user_coins, double receipt_amount) {
        this();
        this.user_coins = user_coins;
        this.receipt_amount = receipt_amount;
        this.receipt_coins = (int) (receipt_amount * 10);
    }

    /**
     * The multiplier comes before the addition, and the compound *= truncates the result back to
     * int. Example: amount 12.34 gives 123 base coins, multiplier 1.5 gives 184, and addition 5
     * gives 189. A null argument skips its step.
     */
    public ReceiptResponse(int user_coins, double receipt_amount, Integer addition, Double multiplier) {
        this(user_coins, receipt_amount);
        this.addition = addition;
        this.multiplier = multiplier;
        if (multiplier != null)
            this.receipt_coins *= multiplier;
        if (addition != null)
            this.receipt_coins += addition;
    }

    public ReceiptResponse(int user_coins, double receipt_amount, boolean is_first_time) {
        this(user_coins, receipt_amount);
        this.is_first_time = is_first_time;
    }

    public int getUser_coins() {
        return user_coins;
    }

    public int getReceipt_coins() {
        return receipt_coins;
    }

    public int getReceipt_coinsWithoutExtra() {
        return (int) (receipt_amount * 10);
    }

    public int describeContents() {
        return this.hashCode();
    }

    public boolean isIs_first_time() {
        return is_first_time;
    }

    public String getSubscription_id() {
        return subscription_id;
    }

    public double getReceipt_amount() {
        return receipt_amount;
    }

    public String getGenerated_at() {
        return generated_at;
    }

    public void setIs_from_giftcard(Boolean is_from_giftcard) {
        this.is_from_giftcard = is_from_giftcard;
    }

    public void setSubscription_id(String subscription_id) {
        this.subscription_id = subscription_id;
    }
}
