/*
 * Describes a redeemable product with its coin cost, display data and promo tags, and checks a
 * CurrentUser's promos against those tags. The constructors set only coins, name, image,
 * visibility, an optional image resource and at most one promo. Id, shop, shop id, limits,
 * subtitle and short name stay unset until setters or other code assign them.
 * userHasPromoForTablet gives a yes or no answer, and getUserPromo picks which shared promo
 * applies.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Product implements Serializable {

    private int coins;
    private String name;
    private String image_url;
    private PrizeLimit prize_limit;
    private List<String> promos;
    private Shop shop;
    private String shop_id;
    private Integer image_resource;
    private boolean visible;
    private String id;
    private String subtitle;
    private String short_name;

    public Product(int coins, String image_url, String name) {
        this(coins, image_url, name, true, null, null);
    }

    public Product(int coins, String image_url, String name, Integer resource) {
        this(coins, image_url, name, true, null, resource);
    }

    /**
     * promos stays null when no promo is given, and both promo methods treat a null list as no
     * match; a non-null promo starts a one-element list.
     */
    public Product(int coins, String image_url, String name, boolean visible, String promo, Integer resource) {
        this.coins = coins;
        this.name = name;
        this.image_url = image_url;
        this.visible = visible;
        this.image_resource = resource;
        if (promo != null) {
            promos = new ArrayList<>();
            promos.add(promo);
        }
    }

    public List<String> getPromo() {
        return promos;
    }

    /**
     * Returns true on the first tag found in both lists, with one exception: a "campaign" match
     * counts only if the user has no campaign id list or that list contains this product's id.
     * Example: product ["campaign"], user campaign ids ["a"], product id "b" gives false, while id
     * "a" gives true. user must be non-null.
     */
    public boolean userHasPromoForTablet(CurrentUser user) {
        if (promos != null && user.getPromos() != null) {
            for (String productPromo : promos) {
                for (String userPromo : user.getPromos()) {
                    if (productPromo.equals(userPromo)) {
                        if (!productPromo.equals("campaign") ||
                                user.getCampaign_promo_ids() == null ||
                                user.getCampaign_promo_ids().contains(id)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null when no tag is shared. On the first shared tag, if either list has exactly one
     * entry, that tag is returned. Otherwise "birthday" is returned when both lists contain it,
     * and "comeback" in every other case. Example: product ["birthday","comeback"] with user
     * ["comeback","birthday"] returns "birthday".
     */
    public String getUserPromo(CurrentUser user) {
        if (promos != null && user.getPromos() != null) {
            for (String productPromo : promos) {
                List<String> userPromos = user.getPromos();
                for (String userPromo : userPromos) {
                    if (productPromo.equals(userPromo)) {
                        if (promos.size() == 1 || userPromos.size() == 1) {
                            return productPromo;
                        } else {
                            if (promos.contains("birthday") && userPromos.contains("birthday"))
                                return "birthday";
                            else
                                return "comeback";
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getShort_name() {
        return short_name;
    }

    public void setShopId(String shopId) {
        shop_id = shopId;
    }

    public int getImage_resource() {
        return image_resource != null ? image_resource : 0;
    }

    public Shop getShop() {
        return shop;
    }

    public PrizeLimit getPrize_limit() {
        return prize_limit;
    }

    public int getCoins() {
        return coins;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A value not starting with "http" gets a fixed base prefix and is written back to the field,
     * so the prefix is added only once; null stays null.
     */
    public String getImage_url() {
        if (image_url != null && !image_url.startsWith("http"))
            image_url = "https://s3.amazonaws.com/lorrerio-api/products/" + image_url;
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
