/*
 * Immutable request body tying a device id to a shop id together with an email and phone; all four
 * are set once in the constructor and there are no getters.
 */
package com.lorrerio.attivitapp_desktop.model;

public class DevicePairingRequestPost {

    private final String device_id;
    private final String shop_id;
    private final String email;
    private final String phone;

    public DevicePairingRequestPost(String device_id, String shop_id, String email, String phone) {
        this.device_id = device_id;
        this.shop_id = shop_id;
        this.email = email;
        this.phone = phone;
    }
}
