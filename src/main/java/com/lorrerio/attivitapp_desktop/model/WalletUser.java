/*
 * Holds a wallet's balance, expiry, temporary-disabled flag and the user who created the gift
 * card. One constructor sets the expiry and the other sets the disabled flag. Whichever field a
 * constructor skips keeps its default.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WalletUser {
    private String created_at;
    private Double current_balance;
    private String expire_at;
    private boolean temporary_disabled;
    private User gitcard_created_by;

    /**
     * Neither constructor clamps the balance, so a negative value given here is kept as is.
     */
    public WalletUser(Double current_balance, String expire_at) {
        this.current_balance = current_balance;
        this.expire_at = expire_at;
    }

    public WalletUser(Double current_balance, boolean temporary_disabled) {
        this.current_balance = current_balance;
        this.temporary_disabled = temporary_disabled;
    }

    public Double getCurrent_balance() {
        return current_balance;
    }

    /**
     * Negative values are stored as zero, so -3.5 becomes 0.0.
     */
    public void setCurrent_balance(double current_balance) {
        if(current_balance<0)
            current_balance = 0;
        this.current_balance = current_balance;
    }

    public Date getExpire_at() {
        try {
            // The text ends in Z, so it is read in UTC. A missing or malformed expiry gives null
            // instead of an exception.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(expire_at);
        } catch (ParseException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    public void setExpire_at(String expire_at) {
        this.expire_at = expire_at;
    }

    public String getExpire_atString() {
        return expire_at;
    }

    public boolean isTemporary_disabled() {
        return temporary_disabled;
    }

    public User getGitcard_created_by() {
        return gitcard_created_by;
    }

    public void setGitcard_created_by(User gitcard_created_by) {
        this.gitcard_created_by = gitcard_created_by;
    }
}
