/*
 * Models a user profile with names, contact data, counters, coin balance, status and an avatar.
 * The avatar exists as a URL and as a local File. The File is transient, so serializers that honor
 * the modifier skip it. Fields are set one by one through setters. setName alone splits a full
 * name into first and last name.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.io.File;

public class User {
    protected String id;
    /**
     * Names start as empty strings rather than null, so callers can concatenate them before any
     * setter runs.
     */
    protected String first_name = "";
    protected String last_name = "";
    protected String email;
    private String phone;
    protected int prizes_counter;
    protected String status;
    protected int unipoint;
    protected int friends_counter;
    protected int receipts_counter;
    protected String avatar_url;
    protected transient File avatar;
    protected String gender;
    private String password;
    protected String last_receipt_at;
    protected String last_prize_at;

    protected int coins;

    public String getFirst_name() {
        return first_name;
    }
    public String getLast_name() {
        return last_name;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    /**
     * Reads the same coins field that setCoins writes.
     */
    public int getShop_coins() {
        return coins;
    }

    public String getId() {
        return id;
    }



    public void setCoins(int shop_coins) {
        this.coins = shop_coins;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String second_name) {
        this.last_name = second_name;
    }


    public void setAvatar_url(String image_url) {
        this.avatar_url = image_url;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getUnipoint() {
        return unipoint;
    }

    public void setUnipoint(int unipoints) {
        this.unipoint = unipoints;
    }



    public int getFriends_counter() {
        return friends_counter;
    }

    public void setFriends_counter(int friends) {
        this.friends_counter = friends;
    }

    public int getReceipts_counter() {
        return receipts_counter;
    }

    public void setReceipts_counter(int checkins) {
        this.receipts_counter = checkins;
    }

    public String getLast_receipt_at() {
        return last_receipt_at;
    }

    public void setLast_receipt_at(String last_receipt_at) {
        this.last_receipt_at = last_receipt_at;
    }

    public String getLast_prize_at() {
        return last_prize_at;
    }

    public void setLast_prize_at(String last_prize_at) {
        this.last_prize_at = last_prize_at;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPrizes_counter() {
        return prizes_counter;
    }

    /**
     * Adds one with no upper bound check.
     */
    public void addPrizes_counter() {
        this.prizes_counter++;
    }

    public void setAvatar(File avatar) {
        this.avatar = avatar;
    }

    public String getGender() {
        return gender;
    }

    public File getAvatar() {
        return avatar;
    }

    /**
     * Safe when gender is null; the comparison is exact and case-sensitive, so "Female" returns
     * false.
     */
    public boolean isFemale() {
        return gender != null && gender.equals("female");
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Splits at the last space when there is a space past position 0. "Anna Maria Rossi" gives
     * "Anna Maria" and "Rossi". "Anna " gives "Anna" and an empty last name. A name with no space,
     * or whose first space is at position 0, is kept whole as the first name, and the last name
     * becomes the fixed literal. A null argument throws NullPointerException.
     */
    public void setName(String fullName) {
        if(fullName.indexOf(" ")>0) {
            this.first_name = fullName.substring(0,fullName.lastIndexOf(" "));
            this.last_name = fullName.substring(fullName.lastIndexOf(" ")+1);
        }
        else {
            this.first_name = fullName;
            this.last_name = "Poynt";
        }

    }

    public String getPassword() {
        return password;
    }
}
