/*
 * Holds one partner shop's profile: contact data, coordinates, categories, images, a product list
 * and weekly opening hours. The product list starts empty and can be read through several filters.
 * One filter keeps visible items only, one also keeps the current user's promos, one returns every
 * item unfiltered, and one keeps what a coin balance can pay for. setShop_prizes replaces the list
 * and sets the loaded flag, while addShopPrizes only appends. isShopOpenedNow reads the open_at
 * map by today's weekday and checks the current time against each interval.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Classe Shop
 *
 *  Rappresenta una attività commerciale partner
 */

public class Shop {
    protected String id;
    protected String name;
    /**
     * Starts as an empty list so the filters work before any prizes are set; prizesLoaded stays
     * false until setShop_prizes runs.
     */
    protected List<Product> products = new ArrayList<>();
    private boolean prizesLoaded;
    private String phone;
    private String address;
    private int user_coins;
    protected int mLikes; //Numero di likes dell'esercizio commerciale
    protected Double latitude;
    protected Double longitude;
    private ShopImages images;
    private String description;
    private String path_name;
    /**
     * Keys are weekday numbers as strings, "0" for Monday through "6" for Sunday, matching how
     * isShopOpenedNow builds its lookup key; each value lists that day's open intervals.
     */
    private Map<String, ArrayList<ShopTimeTablesDay>> open_at;
    private List<Category> categories;
    private String city;
    private String email;

    public String getName() {
        return name;
    }

    /**
     * Only id gets a value here, the empty string; latitude and longitude stay null until set.
     */
    public Shop(){
        id="";
    }

    public void setNome(String mNome) {
        this.name = mNome;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String mVia) {
        this.address = mVia;
    }

    public int getUserCoins() {
        return user_coins;
    }

    public void setUserCoins(int coins) {
        this.user_coins = coins;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> cats) {
        this.categories = cats;
    }

    /**
     * Unboxes the Double field, so this throws NullPointerException if setLat was never called;
     * getLon behaves the same way.
     */
    public double getLat() {
        return latitude;
    }

    public void setLat(double lat) {
        this.latitude = lat;
    }

    /**
     * Creates the list on first use; duplicate names are not checked and each call adds a new
     * Category.
     */
    public void addCategories(String cat) {
        if(categories==null) {
            categories = new ArrayList<>();
        }
        categories.add(new Category(cat));
    }

    public double getLon() {
        return longitude;
    }

    public void setLon(double lon) {
        this.longitude = lon;
    }

    public String getDescrizione() {
        return description;
    }

    public void setDescrizione(String description) {
        this.description = description;
    }

    /**
     * Filters a copy, so the shop's own list keeps its hidden products.
     */
    public List<Product> getShop_prizes() {
        List<Product> finalProducts = new ArrayList<>(products);
        for (Iterator<Product> i = finalProducts.iterator(); i.hasNext();) {
            Product p = i.next();
            if (!(p.isVisible())) {
                i.remove();
            }
        }
        return finalProducts;
    }

    /**
     * A hidden product survives only if the promo list contains it, as judged by Product.equals; a
     * null promo list gives the same result as getShop_prizes.
     */
    public List<Product> getShop_prizesWithPromo(List<Product> currentUserPromos) {
        List<Product> finalProducts = new ArrayList<>(products);
        for (Iterator<Product> i = finalProducts.iterator(); i.hasNext();) {
            Product p = i.next();
            if (!(p.isVisible()) && (currentUserPromos==null || !currentUserPromos.contains(p))) {
                i.remove();
            }
        }
        return finalProducts;
    }

    /**
     * Returns the internal list itself, so changes made by the caller change the shop.
     */
    public List<Product> getShop_prizesWithNotVisible() {
        return products;
    }

    /**
     * Stores the given list itself, not a copy, and marks prizes as loaded; a null list throws at
     * the loop before anything is stored.
     */
    public void setShop_prizes(List<Product> shop_prizes) {
        for (Product product : shop_prizes) {
            product.setImage_url(product.getImage_url());
        }
        this.products = shop_prizes;
        prizesLoaded = true;
    }

    public boolean arePrizesLoaded() {
        return prizesLoaded;
    }

    /**
     * Appends to the current list and leaves prizesLoaded unchanged.
     */
    public void addShopPrizes(List<Product> shop_prizes) {
        this.products.addAll(shop_prizes);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Map<String, ArrayList<ShopTimeTablesDay>> getOpen_at() {
        return open_at;
    }

    public ShopImages getImages() {
        return images;
    }


    /**
     * Ignores visibility and keeps products costing at most the balance; with 50 coins, a 50-coin
     * product is kept and a 51-coin one is dropped.
     */
    public ArrayList<Product> getFilteredProducts(int shop_coins) {
        ArrayList<Product> filteredPrize = new ArrayList<>();
        for (Product product : products) {
            if(product.getCoins()<=shop_coins) {
                filteredPrize.add(product);
            }
        }
        return filteredPrize;
    }

    public String getPath_name() {
        return path_name;
    }

    /**
     * A null argument falls back to the shop's own map; if that is also null, or today has no key,
     * the lookup throws NullPointerException.
     */
    public boolean isShopOpenedNow(Map<String,ArrayList<ShopTimeTablesDay>> open_at) {
        Map<String, ArrayList<ShopTimeTablesDay>> timeTablesDays = new HashMap<>();
        Calendar cal = Calendar.getInstance();
        int currentDay = cal.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 2 gives Monday 0
        // and Saturday 5, and Sunday's -1 becomes 6.
        currentDay-=2; //weekday from 0 to 6 starting from Monday
        if(currentDay==-1) {
            currentDay = 6;
        }
        if(open_at==null) {
            open_at = this.open_at;
        }
        List<ShopTimeTablesDay> shopTimeTablesDayList = open_at.get(currentDay + "");
        for(int i = 0; i< shopTimeTablesDayList.size();i++) {
            ShopTimeTablesDay sttd = shopTimeTablesDayList.get(i);
            // Intervals with no start, or with the literal text "null", count as closed.
            if(sttd.getStart()==null || sttd.getStart().equals("null"))
                continue;
            try {
                // Parsing "HH:mm" alone yields a time on 1 January 1970, so calendar3 below is
                // moved to that date to compare time of day only.
                Date time1 = new SimpleDateFormat("HH:mm").parse(sttd.getStart());
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTime(time1);

                Date time2 = new SimpleDateFormat("HH:mm").parse(sttd.getEnd());
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTime(time2);

                Calendar calendar3 = Calendar.getInstance();
                calendar3.set(Calendar.DAY_OF_MONTH,1);
                calendar3.set(Calendar.MONTH,0);
                calendar3.set(Calendar.YEAR,1970);
                // Handles intervals that cross midnight. For 22:00–02:00 the end moves to 2
                // January. A current time of 01:00, being before the start, also moves to 2
                // January and falls inside the interval. At 12:00 the time also moves to 2
                // January, but it is then after 02:00, so the shop counts as closed.
                if(calendar1.getTime().after(calendar2.getTime())){
                    if(calendar3.getTime().before(calendar1.getTime()))
                        calendar3.set(Calendar.DAY_OF_MONTH,2);
                    calendar2.set(Calendar.DAY_OF_MONTH,2);
                }
                Date x = calendar3.getTime();
                // Both bounds are exclusive, so an interval whose start equals its end never
                // matches.
                if (x.after(calendar1.getTime()) && x.before(calendar2.getTime())){
                    return true;
                }
            } catch (ParseException e) {
                // A malformed time skips only that interval; the remaining intervals are still
                // checked.
                e.printStackTrace();
            }
        }
        return false;
    }

    public void setImages(ShopImages images) {
        this.images = images;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
