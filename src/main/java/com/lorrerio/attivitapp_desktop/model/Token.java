/*
 * Holds an access token, its refresh token, the CurrentShop it belongs to and two flags. The
 * constructor leaves the YouTube URLs and nfc_byte_lengths unset, so they stay null when an
 * instance is built through it. setShop swaps the shop while keeping both tokens.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.util.List;

public class Token {
    private CurrentShop shop;
    private String token;
    private String refresh_token;
    private String youtube_url_1;
    private String youtube_url_2;
    private List<Integer> nfc_byte_lengths;
    private boolean is_christmas;
    private boolean is_fun;

    public Token(String token, String refresh_token, CurrentShop shop, boolean is_fun, boolean is_christmas) {
        this.token = token;
        this.refresh_token = refresh_token;
        this.shop = shop;
        this.is_fun = is_fun;
        this.is_christmas = is_christmas;
    }

    public String getToken() {
        return token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public CurrentShop getShop() {
        return shop;
    }

    public String getYoutube_url_1() {
        return youtube_url_1;
    }

    public String getYoutube_url_2() {
        return youtube_url_2;
    }

    public List<Integer> getNfc_byte_lengths() {
        return nfc_byte_lengths;
    }

    public boolean isIs_christmas() {
        return is_christmas;
    }

    public boolean isIs_fun() {
        return is_fun;
    }

    public void setShop(CurrentShop shop) {
        this.shop = shop;
    }
}
