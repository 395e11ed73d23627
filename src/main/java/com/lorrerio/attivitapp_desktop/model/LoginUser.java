/*
 * Body of the admin lookup: the admin found by email or phone and the shops he owns, one card each
 * in the onboarding.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.util.List;

public class LoginUser extends User {
    private List<FixedShop> shops;

    public List<FixedShop> getShops() {
        return shops;
    }
}
