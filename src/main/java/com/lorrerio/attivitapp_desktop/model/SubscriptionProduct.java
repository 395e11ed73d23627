/*
 * Describes a serializable subscription offer: identity, texts, quantities, coin price and an
 * optional discounted price. Getters expose the raw fields or values derived from them.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.io.Serializable;

/**
 * Classe SubscriptionProduct
 * <p>
 * Rappresenta un abbonamento offerto da un'attività commerciale
 */

public class SubscriptionProduct implements Serializable{
    private String _id;
    private String name;
    private String description;
    private String image_url;
    private Integer quantity;
    private Integer coins_per_product;
    private boolean visible;
    private Double discounted_price;
    private String type;
    private Integer quantity_free;
    private Translation de;

    public String getImage_url() {
        return image_url;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return _id;
    }

    public String getDesc() {
        return description;
    }

    /**
     * Unboxes quantity, so a null quantity throws NullPointerException.
     */
    public int getQuantity() {
        return quantity;
    }

    public Integer getCoins_per_product() {
        return coins_per_product;
    }

    /**
     * Rounds to the nearest whole number, for example 5.6 gives 6; returns null when no discounted
     * price exists.
     */
    public Integer getDiscounted_price() {
        if(discounted_price!=null)
            return (int) Math.round(discounted_price);
        return null;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getDiscountPercent() {
        // The division by 10 runs in floating point. With quantity 3 and 25 coins per product,
        // 75 / 10 gives 7.5. A discounted price of 5.6 then gives 5.6 × 100 / 7.5 = 74.7, rounded
        // to 75, so the result is 25. All three fields must be non-null.
        double price = quantity * coins_per_product/10.0;
        return 100 - (int) Math.round(discounted_price*100/price);
    }

    public String getType() {
        return type;
    }

    public Integer getQuantity_free() {
        return quantity_free;
    }

    private class Translation implements Serializable {
        private String name;
    }
}
