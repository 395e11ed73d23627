/*
 * User consent flags stored as nullable Booleans, so an absent value differs from false. Every
 * getter reads null as false. isOk needs newsletter, marketing and promos all true, and phone
 * plays no part in it. The setters take primitives, so a flag is never null again once set.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.io.Serializable;

public class Privacy implements Serializable {
    private Boolean newsletter;
    private Boolean marketing;
    private Boolean promos;
    private Boolean phone;

    public Privacy() {
    }

    public Privacy(Boolean newsletter, Boolean marketing, Boolean promos, Boolean phone) {
        this.newsletter = newsletter;
        this.marketing = marketing;
        this.promos = promos;
        this.phone = phone;
    }

    public boolean isNewsletter() {
        return newsletter != null ? newsletter : false;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    public boolean isMarketing() {
        return marketing != null ? marketing : false;
    }

    public void setMarketing(boolean marketing) {
        this.marketing = marketing;
    }

    public boolean isPromos() {
        return promos != null ? promos : false;
    }

    public void setPromos(boolean promos) {
        this.promos = promos;
    }

    public boolean isPhone() {
        return phone != null ? phone : false;
    }

    public void setPhone(boolean phone) {
        this.phone = phone;
    }

    public boolean isOk() {
        return isNewsletter() && isMarketing() && isPromos();
    }
}
