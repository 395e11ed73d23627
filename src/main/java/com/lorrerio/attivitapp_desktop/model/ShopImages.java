/*
 * Groups a shop's image references: an array of covers plus avatar and pin strings. Neither the
 * constructor nor any setter shown here assigns pin_promo, so getPinPromo returns null unless the
 * field is filled some other way.
 */
package com.lorrerio.attivitapp_desktop.model;

public class ShopImages {
    private String[] cover;
    private String avatar;
    private String pin;
    private String pin_promo;

    public ShopImages(String[] cover, String avatar, String pin) {
        this.cover = cover;
        this.avatar = avatar;
        this.pin = pin;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getPin() {
        return pin;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public String[] getCover() {
        return cover;
    }

    public String getPinPromo() {
        return pin_promo;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setCover(String[] cover) {
        this.cover = cover;
    }
}
