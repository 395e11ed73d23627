/*
 * Holds the profile of the customer being served as one process-wide instance in a static field
 * that copy installs and setNull clears. Data arrives through setters or by copying a whole
 * object. Answers about birthday, status, prize eligibility and latest activity are computed from
 * the fields when asked. updated_at is kept in step with last_receipt_at and last_prize_at: both
 * setters recompute it, and getUpdated_at fills it on first read if still unset. The subscription
 * list and the wallet are created by their add methods the first time they are needed.
 */
package com.lorrerio.attivitapp_desktop.model;

import com.lorrerio.attivitapp_desktop.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CurrentUser extends User {
    /**
     * Shared current user: null until a copy method runs and again after setNull, so callers of
     * getInstance must handle null.
     */
    protected static CurrentUser instance;

    //region member variables
    private String birthday;
    protected List<String> devices;
    private boolean email_verified;
    /**
     * Promo ids of the user; equals compares only the size of this list, not its contents.
     */
    private List<String> promos;
    private String pass;
    private Pass[] passes;
    private String hash_type;
    private Pass pass_object;
    /**
     * Starts true, so a user whose data never sets it counts as having an email.
     */
    private boolean email_exists = true;
    private int shop_visited;
    private boolean fb_liked;
    /**
     * Later of the last receipt and last prize times, or the epoch when neither is usable;
     * computed by setUpdated_at.
     */
    private Date updated_at;
    private boolean is_vip;
    private boolean from_qr_code;
    private boolean rch_checkin_done;
    private boolean merging;
    private boolean merged;
    private boolean should_set_birthday;
    private boolean from_cache;
    private boolean from_network;
    private boolean just_registered;
    private boolean first_time_checkin;
    private boolean received_from_tablet;
    private boolean update_from_previous;
    private boolean from_offline;
    /**
     * Per-product counts of prizes already taken, read by canGetPrize to enforce limited prizes.
     */
    private List<PrizeGet> prizes_get;
    private boolean just_prized;
    private boolean from_scan;
    private String code;
    private boolean from_search;
    /**
     * Null until addNewSubscription_products first runs; getSubscription_products hides the null
     * from readers.
     */
    private List<SubscriptionProductUser> subscription_products;
    /**
     * Null until addNewOrUpdateWallet or setWallet assigns it.
     */
    private WalletUser wallet;
    private  WalletUser giftcard;
    private String[] tags;
    private List<String> promos_expire_at;
    private List<String> campaign_promo_ids;
    private Privacy privacy;
    private boolean from_numpad;
    private boolean benefits_disallawed;
    //endregion

    public static CurrentUser getInstance() {
        return instance;
    }

    /**
     * Installs the given object itself as the shared instance with no field copy, so later changes
     * through either reference show through getInstance.
     */
    public static void copy(CurrentUser current) {
        instance = current;
    }

    /**
     * Replaces the shared instance with a fresh user built from a search result, carrying only id,
     * first and last name, email and phone; every other field keeps its default, such as
     * email_exists true and promos null.
     */
    public static void copy(SearchedUser.InnerSearchedUser u) {
        instance = new CurrentUser();
        instance.id = u.getId();
        instance.first_name = u.getName().first;
        instance.last_name = u.getName().last;
        instance.email = u.getEmail();
        instance.setPhone(u.getPhone());
    }

    /**
     * Collects the current shop's products that product.userHasPromoForTablet accepts for this
     * user; CurrentShop.getInstance must already be set.
     */
    public List<Product> getCurrentUserPromoByShopForTablet() {
        List<Product> currentUserPromo = new ArrayList<>();

        CurrentShop shop = CurrentShop.getInstance();

        // The null check is on getShop_prizes while the loop walks getShop_prizesWithNotVisible,
        // so hidden products are tested too; with no shop prizes the result is an empty list,
        // never null.
        if (shop.getShop_prizes() != null) {
            for (Product product: shop.getShop_prizesWithNotVisible()) {
                if (product.userHasPromoForTablet(this))
                    currentUserPromo.add(product);
            }
        }

        return currentUserPromo;
    }

    public List<String> getPromos_expire_at() {
        return promos_expire_at;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * True when the stored birthday falls on today's day and month, the year being ignored: a
     * birthday on the 14th of March of any year matches on every 14th of March. A null birthday
     * gives false.
     */
    public boolean isHisBirthday() {
        boolean result = false;

        if (birthday != null) {
            try {
                // No time zone is set here, so the trailing 'Z' is matched as a literal and the
                // time is read in the default zone, unlike setUpdated_at, which parses in GMT.
                Date time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(birthday);
                Calendar cal = Calendar.getInstance();
                cal.setTime(time);

                Calendar calNow = Calendar.getInstance();

                if (cal.get(Calendar.DAY_OF_MONTH) == calNow.get(Calendar.DAY_OF_MONTH) &&
                        cal.get(Calendar.MONTH) == calNow.get(Calendar.MONTH)) {
                    result = true;
                }
            } catch (ParseException e) {
                // A birthday that does not fit the pattern surfaces as an unchecked exception
                // rather than as false.
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    //region getter and setter

    @Override
    public boolean equals(Object obj) {
        // Compares id, names, email, the four counters and promo list sizes; a null promos list
        // counts as size zero. Each string field of the argument must be non-null for a true
        // result, even when this object's matching field is also null.
        CurrentUser u = (CurrentUser)obj;

        int promoSizeU = 0;
        int promoSizeThis = 0;

        if (u.getPromos() != null)
            promoSizeU = u.getPromos().size();
        if (promos != null)
            promoSizeThis = promos.size();

        return  u.id != null &&  u.id.equals(this.id) &&
                u.first_name != null && u.first_name.equals(this.first_name) &&
                u.last_name != null && u.last_name.equals(this.last_name) &&
                u.getEmail() != null && u.getEmail().equals(this.email) &&
                u.receipts_counter == this.receipts_counter &&
                u.prizes_counter == this.prizes_counter &&
                u.unipoint == this.unipoint &&
                u.coins == this.coins &&
                promoSizeThis == promoSizeU;
    }

    public List<String> getDevices() {
        return devices;
    }

    public String getHash_type() {
        return hash_type;
    }

    public void setHash_type(String hash_type) {
        this.hash_type = hash_type;
    }

    public String getBirthday() {
        return birthday;
    }

    public boolean isEmail_verified() {
        return email_verified;
    }

    public List<String> getPromos() {
        return promos;
    }

    public void setPromos(List<String> promo) {
        this.promos = promo;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setPassObject(Pass p) { this.pass_object = p;}

    public Pass[] getPasses() {
        return passes;
    }

    public void setEmail_verified(boolean email_verified) {
        this.email_verified = email_verified;
    }

    public boolean isEmail_exists() {
        return email_exists;
    }

    public void setEmail_exists(boolean email_exists) {this.email_exists = email_exists;}

    /**
     * Clears the shared instance and logs it; getInstance returns null until a copy method runs
     * again.
     */
    public static void setNull() {
        Logger.info("CURRENTUSER setnull");

        instance = null;
    }

    public void setDevices(List<String> devices) {
        this.devices = devices;
    }

    public boolean isFb_liked() {
        return fb_liked;
    }

    public boolean isRch_checkin_done() {
        return rch_checkin_done;
    }

    public void setRch_checkin_done(boolean rch_checkin_done) {
        this.rch_checkin_done = rch_checkin_done;
    }

    public void setFb_liked(boolean fb_liked) {
        this.fb_liked = fb_liked;
    }

    public boolean isMerging() {
        return merging;
    }

    public void setMerging(boolean merging) {
        this.merging = merging;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public boolean isMerged() {
        return merged;
    }

    public Pass getPass_object() {
        return pass_object;
    }

    /**
     * Fills updated_at from the receipt and prize timestamps on first read when nothing has set it
     * yet, so the result is never null.
     */
    public Date getUpdated_at() {
        if(updated_at == null) {
            setUpdated_at();
        }

        return updated_at;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * Parses both timestamps in GMT and keeps the later one. If only last_prize_at is set it
     * becomes updated_at; if neither is set, the epoch, new Date(0L), is used.
     */
    public void setUpdated_at() {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sourceFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date receipt = null, prize = null;
        try {
            if (this.last_receipt_at != null) {
                receipt = sourceFormat.parse(this.last_receipt_at);
            }
            if (this.last_prize_at != null) {
                prize = sourceFormat.parse(this.last_prize_at);
            }

            if(receipt != null && prize != null) {
                // compareTo is above zero only when the receipt is strictly later, so equal
                // instants pick the prize date, which is the same time anyway.
                this.updated_at = receipt.compareTo(prize) > 0 ? receipt : prize;
            } else if(receipt != null) {
                this.updated_at = receipt;
            } else if(prize != null) {
                this.updated_at = prize;
            } else {
                this.updated_at = new Date(0L);
            }
        } catch (ParseException e) {
            // A parse failure in either string drops both and falls back to the epoch, even when
            // the other string was valid.
            e.printStackTrace();
            this.updated_at = new Date(0L);
        }
    }

    /**
     * Recomputes updated_at after the parent stores the value; the parent call must come first
     * because setUpdated_at reads the stored field.
     */
    @Override
    public void setLast_receipt_at(String last_receipt_at) {
        super.setLast_receipt_at(last_receipt_at);
        setUpdated_at();
    }

    @Override
    public void setLast_prize_at(String last_prize_at) {
        super.setLast_prize_at(last_prize_at);
        setUpdated_at();
    }

    /**
     * The four status checks compare the status string exactly and case-sensitively, and a null
     * status makes all of them false; this one reads status, not the is_vip field.
     */
    public boolean is_vip() {
        return this.status != null && this.status.equals("vip");
    }

    public boolean is_following() {
        return this.status != null && this.status.equals("following");
    }

    public boolean is_inactive() {
        return this.status != null && this.status.equals("inactive");
    }

    public boolean is_new() {
        return this.status != null && this.status.equals("new");
    }

    public int getShop_visited() {
        return shop_visited;
    }

    public boolean isFrom_qr_code() {
        return from_qr_code;
    }

    public boolean isShould_set_birthday() {
        return should_set_birthday;
    }

    public void setJustRegistered(boolean justRegister) { this.just_registered = justRegister; }

    public boolean isJustRegistered() {
        return just_registered;
    }

    public boolean isFirst_time_checkin() {
        return first_time_checkin;
    }

    public boolean isReceived_from_tablet() {
        return received_from_tablet;
    }

    public boolean isFrom_cache() {
        return from_cache;
    }

    public void setFrom_cache(boolean from_cache) {
        this.from_cache = from_cache;
    }

    public boolean isFrom_network() {
        return from_network;
    }

    public void setFrom_network(boolean from_network) {
        this.from_network = from_network;
    }

    public boolean isFrom_offline() {
        return from_offline;
    }

    public void setFrom_offline(boolean from_offline) {
        this.from_offline = from_offline;
    }

    public void setShould_set_birthday(boolean should_set_birthday) {
        this.should_set_birthday = should_set_birthday;
    }

    /**
     * vedere se l'utente ha ancora disponibile un prize limitato o se ha finito la disponibilità
     */
    public boolean canGetPrize(Product item) {

        // Only limited prizes are restricted: the first prizes_get entry for the product decides,
        // allowing the prize while its count is below the limit. With limit 3, a count of 2 allows
        // and a count of 3 refuses. A product with no entry, or a user without counts, is allowed.
        if(item.getPrize_limit() != null && item.getPrize_limit().isLimited() && prizes_get != null) {
            for(PrizeGet pg : prizes_get) {
                if(pg.getProduct_id().equals(item.getId())) {

                    return (pg.getPrizes_count() < item.getPrize_limit().getLimit());

                }
            }
        }

        return true;
    }

    public boolean justPrized() {
        return just_prized;
    }

    public void setJust_prized(boolean just_prized) {
        this.just_prized = just_prized;
    }

    public boolean isFrom_scan() {
        return from_scan;
    }

    public void setFrom_scan(boolean from_scan) {
        this.from_scan = from_scan;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setReceived_from_tablet(boolean received_from_tablet) {
        this.received_from_tablet = received_from_tablet;
    }

    public void setFirst_time_checkin(boolean first_time_checkin) {
        this.first_time_checkin = first_time_checkin;
    }

    /**
     * When the list is null, a new empty list is returned and not stored, so items added to it are
     * lost; use addNewSubscription_products to record one.
     */
    public List<SubscriptionProductUser> getSubscription_products() {
        return (subscription_products != null ? subscription_products : new ArrayList<SubscriptionProductUser>());
    }

    /**
     * Creates the list on first use and appends a subscription whose taken quantity starts at
     * zero.
     */
    public void addNewSubscription_products(String subscription_id) {
        if (subscription_products == null)
            subscription_products = new ArrayList<SubscriptionProductUser>();

        subscription_products.add(new CurrentUser.SubscriptionProductUser(subscription_id));
    }

    /**
     * Creates the wallet on the first top-up; afterwards it adds the amount to the balance and
     * replaces the expiry.
     */
    public void addNewOrUpdateWallet(double current_balance, String expire_at) {
        if(wallet == null)
            wallet = new WalletUser(current_balance, expire_at);
        else {
            // Both amounts are scaled by ten before adding and divided back: 2.5 and 1.0 give (25
            // + 10) / 10 = 3.5.
            wallet.setCurrent_balance(((wallet.getCurrent_balance() * 10) + (current_balance * 10)) / 10);
            wallet.setExpire_at(expire_at);
        }
    }

    public WalletUser getWallet() {
        return wallet;
    }

    public void setWallet(WalletUser w) {
        wallet = w;
    }

    public String[] getTags() {
        return tags;
    }

    public List<String> getCampaign_promo_ids() {
        return campaign_promo_ids;
    }

    /**
     * Returns a fresh default Privacy when none is stored and does not keep it, so setters called
     * on that object leave this user unchanged.
     */
    public Privacy getPrivacy() {
        if(privacy == null)
            return new Privacy();
        return privacy;
    }

    public boolean isBenefits_disallawed() {
        return benefits_disallawed;
    }

    public boolean isFrom_numpad() {
        return from_numpad;
    }

    public void setFrom_numpad(boolean from_numpad) {
        this.from_numpad = from_numpad;
    }

    public void setFrom_search(boolean from_search) { this.from_search = from_search; }

    public boolean isFrom_search() { return from_search; }

    //endregion

    public class SubscriptionProductUser {
        /**
         * Fixed at construction; the taken quantity and completion flag change through addQuantity
         * and setCompletedNow.
         */
        private final String subscription_id;
        private int quantity_get;
        private boolean completed_now;

        public SubscriptionProductUser(String subscription_id) {
            this.subscription_id = subscription_id;
        }

        public String getSubscription_id() {
            return subscription_id;
        }

        public int getQuantity_get() {
            return quantity_get;
        }

        public boolean isCompletedNow() {
            return completed_now;
        }

        public void setCompletedNow(boolean completedNow) {
            this.completed_now = completedNow;
        }

        /**
         * Adds one per call whatever the argument, which is only the target. completed_now becomes
         * true when the count reaches the target exactly, for example on the third call with
         * target 3, and nothing here clears it later.
         */
        public void addQuantity(int subscriptionQuantity) {
            this.quantity_get++;

            if(this.quantity_get == subscriptionQuantity)
                this.completed_now = true;
        }
    }
}
