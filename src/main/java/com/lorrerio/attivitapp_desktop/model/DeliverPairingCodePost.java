/*
 * Immutable request body carrying a shop id with an email and phone; it exposes no getters.
 */
package com.lorrerio.attivitapp_desktop.model;

public class DeliverPairingCodePost {
    private final String email;
    private final String shop_id;
    private final String phone;

    public DeliverPairingCodePost(String shop_id, String email, String phone) {
        this.shop_id = shop_id;
        this.email = email;
        this.phone = phone;
    }
}
