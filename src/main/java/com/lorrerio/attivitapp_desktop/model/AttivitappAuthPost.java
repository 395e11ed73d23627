/*
 * Carries the five values used to authenticate this device with a shop. Every field is final, set
 * once in the constructor, and has no getter.
 */
package com.lorrerio.attivitapp_desktop.model;

public class AttivitappAuthPost {
    private final String device_id;
    private final String email;
    private final String phone;
    private final String shop_id;
    private final String pairing_code;

    public AttivitappAuthPost(String device_id, String email, String phone, String shop_id, String pairing_code) {
        this.device_id = device_id;
        this.email = email;
        this.phone = phone;
        this.shop_id = shop_id;
        this.pairing_code = pairing_code;
    }
}
