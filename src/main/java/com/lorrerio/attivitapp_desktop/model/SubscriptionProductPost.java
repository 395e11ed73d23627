/*
 * Request body for using a subscription. The constructor fills the user id, password hash and QR
 * flag from the CurrentUser singleton, so that user must be populated first. It also stamps the
 * creation time in UTC.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SubscriptionProductPost {
    private boolean from_qr_code;
    private String subscription_id;
    private String user_id;
    private String hash_pass;
    private String generated_at;

    public SubscriptionProductPost(String subscription_id) {
        this.subscription_id = subscription_id;
        user_id = CurrentUser.getInstance().getId();
        hash_pass = CurrentUser.getInstance().getPass();
        from_qr_code = CurrentUser.getInstance().isFrom_qr_code();
        // The trailing Z is a literal, so setting the formatter to UTC is what makes the timestamp
        // actually be in UTC.
        SimpleDateFormat parserSDF=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        parserSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
        generated_at= parserSDF.format(new Date());
    }

    public String getSubscription_id() {
        return subscription_id;
    }
}
