/*
 * Immutable bundle of a recipient email and phone, a Pass and a sender id, plus a constant
 * giftcard_pass field carried by every instance.
 */
package com.lorrerio.attivitapp_desktop.model;

public class GiftcardPass {

    private final String giftcard_pass = "giftcard_pass";
    private final Pass pass;
    private final String sender_id;
    private final String phone;
    private final String email;

    public GiftcardPass(String email, String phone, Pass pass, String sender_id) {
        this.email = email;
        this.phone = phone;
        this.pass = pass;
        this.sender_id = sender_id;
    }
}
