/*
 * Pairs a refresh token with a device id. The constructor never sets token, so getToken returns
 * null unless the field is filled some other way.
 */
package com.lorrerio.attivitapp_desktop.model;

public class RefreshToken {
    private String refresh_token;
    private String token;
    private String device_id;

    public RefreshToken(String refresh_token, String device_id) {
        this.refresh_token = refresh_token;
        this.device_id = device_id;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getToken() {
        return token;
    }
}
