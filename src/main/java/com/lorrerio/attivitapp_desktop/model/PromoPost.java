/*
 * Carries a promo request for a product and a promo type, with the requesting user's id and a
 * creation timestamp. user_id is read from the CurrentUser singleton before the constructor body
 * runs, or is an empty string when there is no current user. A later login does not change it.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PromoPost implements Serializable {

    private Product product;
    private String type;
    private String user_id = CurrentUser.getInstance() != null ? CurrentUser.getInstance().getId() : "";
    private String generated_at;

    public PromoPost(Product product, String type) {
        this.product = product;
        this.type = type;
        SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        parserSDF.setTimeZone(TimeZone.getTimeZone("UTC+1"));
        this.generated_at = parserSDF.format(new Date());
    }

    public Product getProduct() {
        return product;
    }

    public String getType() {
        return type;
    }

    public String getUser_id() {
        return user_id;
    }
}
