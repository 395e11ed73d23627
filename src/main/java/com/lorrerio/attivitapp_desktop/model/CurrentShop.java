/*
 * Keeps the state of the shop this tablet is logged in as in one shared instance, on top of the
 * fields inherited from Shop. Tokens and the shop id are mirrored into the same user Preferences
 * node as CurrentDevice. When the in-memory values are empty the getters fall back to the stored
 * ones, so a restart keeps the session. copy swaps the instance for the shop carried in a Token
 * response and brings over tokens and a video link from the previous instance where needed. The
 * other methods filter boosters by isActive and isChecked and choose which subscription products
 * to show.
 */
package com.lorrerio.attivitapp_desktop.model;

import com.lorrerio.attivitapp_desktop.rest.RestClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Contiene tutti i dati relativi al negozio con cui si è loggati
 */

public class CurrentShop extends Shop {
    private String token;
    private String refresh_token;
    /**
     * Replaced from the Token on every copy.
     */
    private List<Integer> nfc_byte_lengths;
    private boolean has_promos;
    private boolean standalone_checkin;
    private float standalone_receipt_value;
    private User support_user;
    private String tablet_name;
    private boolean facebook_marketing;
    private boolean standalone_animation;
    private boolean is_farmogal;
    /**
     * Starts empty, so getPairedDevice can loop even when no devices were set.
     */
    private List<Device> devices = new ArrayList<>();

    private static CurrentShop instance;
    /**
     * Used only when it has at least four entries; see getCoins_animation_conditions.
     */
    private Integer[] coins_animation_conditions;
    private boolean is_sim;
    private boolean is_w_cash_register;
    private String youtube_url_1;
    private String youtube_url_2;
    private boolean is_first_time_checkin;
    private int first_time_amount;
    private boolean is_christmas;
    private boolean is_fun;
    private SclobyInfos scloby_infos;
    /**
     * Whether each booster is active is worked out again against the clock on every query.
     */
    private List<Booster> boosters;
    private boolean has_subscription;
    private List<SubscriptionProduct> subscription_products;
    private boolean is_dialog_birthday;

    /**
     * Lazily created. copy replaces the instance, so a reference taken before a copy points to the
     * replaced object.
     */
    public static CurrentShop getInstance() {
        if (instance == null) instance = new CurrentShop();
        return instance;
    }

    public boolean isTabletAuthenticated() {
        // Requires both a shop name and loaded prizes, both read through the current instance
        // rather than this one.
        return getInstance().getName() != null && getInstance().arePrizesLoaded();
    }

    /**
     * Stores the tokens in memory and in Preferences and marks the session authenticated. It
     * persists the id only when one is known, and clears the REST client's lost-authentication
     * state once a non-empty token arrives.
     */
    public void setAuthenticated(String token, String refresh_token) {
        this.token = token;
        this.refresh_token = refresh_token;
        Preferences prefs = Preferences.userNodeForPackage(CurrentDevice.class);
        prefs.putBoolean("authenticated", true);
        prefs.put("token", token);
        prefs.put("refresh_token", refresh_token);
        if (this.id != null && !this.id.isEmpty()) {
            prefs.put("id", this.id);
        }
        if (token != null && !token.isEmpty()) {
            RestClient.resetAuthenticationLostState();
        }
    }

    /**
     * Drops the tokens from memory and storage but keeps the stored shop id, so getId still
     * returns it.
     */
    public void clearAuthentication() {
        this.token = null;
        this.refresh_token = null;
        Preferences prefs = Preferences.userNodeForPackage(CurrentDevice.class);
        prefs.putBoolean("authenticated", false);
        prefs.remove("token");
        prefs.remove("refresh_token");
    }

    /**
     * Unlike setAuthenticated, this keeps the previous refresh token, in memory and stored, when
     * null is passed and leaves the REST client state untouched.
     */
    public void setToken(String token, String refresh_token) {
        Preferences prefs = Preferences.userNodeForPackage(CurrentDevice.class);
        prefs.putBoolean("authenticated", true);
        prefs.put("token", token);
        if (refresh_token != null) prefs.put("refresh_token", refresh_token);
        this.token = token;
        if (refresh_token != null) this.refresh_token = refresh_token;

    }

    /**
     * An empty in-memory token falls back to the stored one, or to "" when none was saved.
     */
    public String getToken() {
        if (this.token != null && !this.token.isEmpty()) return this.token;
        else {
            Preferences prefs = Preferences.userNodeForPackage(CurrentDevice.class);
            return prefs.get("token", "");
        }
    }

    /**
     * Uses the same fallback as getToken, reading the stored id when the field is empty.
     */
    public String getId() {
        if (this.id != null && !this.id.isEmpty()) return this.id;
        else {
            Preferences prefs = Preferences.userNodeForPackage(CurrentDevice.class);
            return prefs.get("id", "");
        }
    }

    /**
     * Writes through to Preferences so the id is still available after a restart.
     */
    public void setId(String id) {
        this.id = id;
        Preferences prefs = Preferences.userNodeForPackage(CurrentDevice.class);
        prefs.put("id", id);
    }

    /**
     * With from_sign_in the tokens come from the response. Otherwise the previous instance's
     * tokens, or the stored ones when it has none in memory, are written back, so a refresh that
     * omits them keeps the session.
     */
    public static void copy(Token token, boolean from_sign_in) {
        // Kept so the tokens and the first video link can be carried over after the instance is
        // replaced.
        CurrentShop oldInstance = getInstance();
        instance = token.getShop();
        if (from_sign_in)
            instance.setToken(token.getToken(), token.getRefresh_token());
        else
            instance.setToken(oldInstance.getToken(), oldInstance.getRefresh_token());

        // The response's link wins when it is non-empty. Otherwise a non-empty link from the
        // previous instance is reused, so an empty response link keeps the stored one.
        if (token.getYoutube_url_1() != null && token.getYoutube_url_1().length() > 0) {
            instance.setYoutube_url_1(token.getYoutube_url_1());
        } else if (oldInstance.getYoutube_url_1() != null && oldInstance.getYoutube_url_1().length() > 0) {
            instance.setYoutube_url_1(oldInstance.getYoutube_url_1());
        }
        instance.setIs_christmas(token.isIs_christmas());
        instance.setNfc_byte_lengths(token.getNfc_byte_lengths());
        instance.setIs_christmas(token.isIs_christmas());
        instance.setIs_fun(token.isIs_fun());
        // Clears address, description, phone and the pin image from the new instance right after
        // each copy.
        cleanShopInfos();
        Preferences prefs = Preferences.userNodeForPackage(CurrentDevice.class);
        // Persists the id so getId can return it after a restart.
        prefs.put("id", instance.getId());

    }

    private static void cleanShopInfos() {
        instance.setAddress(null);
        instance.setDescrizione(null);
        instance.setPhone(null);
        if (instance.getImages() != null) instance.getImages().setPin(null);
    }

    /**
     * Same fallback as getToken: the stored refresh token, or "" when none was saved.
     */
    public String getRefresh_token() {
        if (this.refresh_token != null && !this.refresh_token.isEmpty()) return this.refresh_token;
        else {
            Preferences prefs = Preferences.userNodeForPackage(CurrentDevice.class);
            return prefs.get("refresh_token", "");
        }
    }

    public List<Integer> getNfc_byte_lengths() {
        return nfc_byte_lengths;
    }

    public void setNfc_byte_lengths(List<Integer> nfc_byte_lengths) {
        this.nfc_byte_lengths = nfc_byte_lengths;
    }


    public boolean hasPromos() {
        return has_promos;
    }

    /**
     * A product is included when it is visible, or when it is hidden but the user holds it and it
     * is not completed now; the user's own products then move to the front. With A visible, B
     * hidden but held unfinished, and C visible, the result is B, A, C.
     */
    public List<SubscriptionProduct> getVisibleSubscriptionProducts(final List<CurrentUser.SubscriptionProductUser> usersSubscriptions) {

        List<SubscriptionProduct> mSubscriptions = new ArrayList<>();

        if (subscription_products != null) {
            for (SubscriptionProduct sprod : subscription_products) {
                boolean add = sprod.isVisible();
                if (!add && usersSubscriptions != null) {
                    for (CurrentUser.SubscriptionProductUser uProd : usersSubscriptions) {
                        if (uProd.getSubscription_id().equals(sprod.getId()) && !uProd.isCompletedNow()) {
                            add = true;
                            break;
                        }
                    }
                }
                if (add) mSubscriptions.add(sprod);
            }
        }

        if (usersSubscriptions != null) {
            final List<String> ids = new ArrayList<>();
            for (CurrentUser.SubscriptionProductUser a : usersSubscriptions) ids.add(a.getSubscription_id());

            // Subscriptions the user already has come first
            Collections.sort(mSubscriptions, new Comparator<SubscriptionProduct>() {
                public int compare(SubscriptionProduct lhs, SubscriptionProduct rhs) {
                    // Collections.sort is stable, so products that compare equal keep their
                    // original order.
                    return ids.contains(lhs.getId()) && !ids.contains(rhs.getId()) ? -1 : ids.contains(rhs.getId()) && !ids.contains(lhs.getId()) ? 1 : 0;
                }
            });
        }
        return mSubscriptions;
    }

    public void setSubscription_products(List<SubscriptionProduct> subscription_products) {
        this.subscription_products = subscription_products;
    }

    public List<SubscriptionProduct> getSubscription_products() {
        return subscription_products;
    }

    public boolean hasSubscription() {
        return has_subscription;
    }

    public String getTablet_name() {
        return tablet_name;
    }

    public User getSupport_user() {
        return support_user;
    }

    public boolean getFacebook_marketing() {
        return facebook_marketing;
    }

    public Boolean isStandalone_animation() {
        return standalone_animation;
    }

    public boolean isFarmogal() {
        return is_farmogal;
    }

    /**
     * Linear search by id; returns null when the list is missing or nothing matches.
     */
    public SubscriptionProduct getSubscription_product(String subscription_id) {
        if (subscription_products != null) {
            for (SubscriptionProduct sprod : subscription_products) {
                if (sprod.getId().equals(subscription_id)) {
                    return sprod;
                }
            }
        }
        return null;
    }

    /**
     * Finds this installation among the shop's devices by device id and returns "" when none
     * matches.
     */
    public String getPairedDevice() {

        for (Device device: devices) {
            if (device.device_id.equals(CurrentDevice.getInstance().getDevice_id() )) {
                return device.getPaired_device();
            }
        }

        return "";
    }



    /**
     * Falls back to four default thresholds when the stored array is missing or has fewer than
     * four entries.
     */
    public Integer[] getCoins_animation_conditions() {
        if (coins_animation_conditions != null && coins_animation_conditions.length > 3) {
            return coins_animation_conditions;
        } else {
            return new Integer[]{5, 15, 50, 100};
        }
    }

    /**
     * A shop product is added once per matching user entry, so two user entries with the same id
     * add it twice; products the user lacks are left out.
     */
    public List<SubscriptionProduct> getMatchingSubscription_products(List<CurrentUser.SubscriptionProductUser> userSubProds) {
        List<SubscriptionProduct> matchingSubs = new ArrayList<>();
        if (subscription_products != null) {
            for (SubscriptionProduct sprod : subscription_products) {
                for (CurrentUser.SubscriptionProductUser sUprod : userSubProds) {
                    if (sprod.getId().equals(sUprod.getSubscription_id()))
                        matchingSubs.add(sprod);
                }
            }
        }
        return matchingSubs;
    }

    public boolean isIs_sim() {
        return is_sim;
    }

    public boolean is_w_cash_register() {
        return is_w_cash_register;
    }

    public String getYoutube_url_1() {
        return youtube_url_1;
    }

    public void setYoutube_url_1(String youtube_url_1) {
        this.youtube_url_1 = youtube_url_1;
    }

    public void setYoutube_url_2(String youtube_url_2) {
        this.youtube_url_2 = youtube_url_2;
    }

    public String getYoutube_url_2() {
        return youtube_url_2;
    }

    public boolean isFun() {
        return is_fun;
    }

    public boolean isIs_first_time_checkin() {
        return is_first_time_checkin;
    }

    public int getFirst_time_amount() {
        return first_time_amount;
    }

    public boolean isIs_christmas() {
        return is_christmas;
    }

    public boolean isIs_dialog_birthday(){
        return is_dialog_birthday;
    }

    public void setIs_christmas(boolean is_christmas) {
        this.is_christmas = is_christmas;
    }

    public void setIs_fun(boolean is_fun) {
        this.is_fun = is_fun;
    }


    public SclobyInfos getScloby_infos() {
        return scloby_infos;
    }

    /**
     * isActive is evaluated afresh on each call, so this list and hasBoosters can differ as time
     * passes.
     */
    public List<Booster> getActiveBoosters() {
        List<Booster> bs = new ArrayList<>();
        if (boosters != null)
            for (Booster b : boosters) {
                if (b.isActive()) bs.add(b);
            }
        return bs;
    }

    public boolean hasBoosters() {
        if (boosters != null)
            for (Booster b : boosters) {
                if (b.isActive()) return true;
            }
        return false;
    }

    /**
     * True when any currently active booster is enabled by default; the loop does not stop at the
     * first hit, but the result is the same.
     */
    public boolean hasDefaultEnabledBoosters() {
        boolean default_enabled = false;
        if (boosters != null)
            for (Booster b : boosters) {
                if (b.isActive() && b.isDefault_enabled()) default_enabled = true;
            }
        return default_enabled;
    }

    /**
     * Like hasDefaultEnabledBoosters, but honours an explicit choice through isChecked.
     */
    public boolean hasEnabledBoosters() {
        boolean enabled = false;
        if (boosters != null)
            for (Booster b : boosters) {
                if (b.isActive() && b.isChecked()) enabled = true;
            }
        return enabled;
    }

    /**
     * Returns the active, checked boosters in list order.
     */
    public List<Booster> getEnabledBoosters() {
        List<Booster> bs = new ArrayList<>();
        if (boosters != null)
            for (Booster b : boosters) {
                if (b.isActive() && b.isChecked()) bs.add(b);
            }
        return bs;
    }

    /**
     * Clears every explicit choice, so each booster falls back to its default_enabled.
     */
    public void resetDefaultBoosters() {
        if (boosters != null)
            for (Booster b : boosters) {
                b.setChecked(null);
            }
    }

}
