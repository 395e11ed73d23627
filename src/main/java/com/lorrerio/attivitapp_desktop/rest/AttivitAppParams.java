/*
 * Holds the partner API request paths as compile-time String constants, so RestService can use
 * them directly inside Retrofit's @GET, @POST and @DELETE annotations, where only constant values
 * are allowed. Paths containing {id} are completed by a matching @Path("id") parameter in
 * RestService.
 */
package com.lorrerio.attivitapp_desktop.rest;

public class AttivitAppParams {
	
	    
	public static final String FIND_ADMIN="/api/partner/v1/users/find";
	
	public static final String DEVICE_PAIRING_REQUESTS="/api/partner/v1/device-pairing-requests";
	
	public static final String DEVICE_PAIRING_REQUESTS_DELIVER_CODE="/api/partner/v1/device-pairing-requests/deliver-code";
	
	/**
	 * Version 2 search, which RestService queries with a free-text q parameter; the version 1 path
	 * below is queried by email or by phone instead.
	 */
	public static final String USER_SEARCH_URL_v2="/api/partner/v2/users/search";
	
	public static final String USER_SEARCH_URL="/api/partner/v1/search/user";
	
	public static final String USERS_INDEX="/api/partner/v1/users/attivitapp";
	
	public static final String RECEIPTS_URL="/api/partner/v1/receipts";
	
	public static final String PRIZE_URL="/api/partner/v1/prizes";
	
	public static final String PRIZE_DELETE_URL="/api/partner/v1/prizes/{id}";
	
	/**
	 * Same string as POST_NEWPRODUCT; only the HTTP verb of the calling method tells the two
	 * requests apart.
	 */
	public static final String GET_PRODUCTS="/api/partner/v1/products";
	
	/**
	 * The query string is part of the constant, so every request built from it sends
	 * w_metrics=false.
	 */
	public static final String GET_SUBSCRIPTION_PRODUCTS="/api/partner/v2/subscription_products?w_metrics=false";
	
	public static final String PING="/api/partner/v1/devices";
	
	public static final String LOGCAT="/api/partner/v1/devices/logcat";
	
	public static final String REPLACE_PASS="/api/partner/v1/pass/replace";
	
	public static final String REGISTER="/api/partner/v1/users";
	
	public static final String PROMO="/api/partner/v1/promos";
	
	public static final String CHANGE_EMAIL="/api/partner/v1/users/{id}/email";
	
	/**
	 * Unlike the other templates this one ends with a slash, so a shop id of 12 yields
	 * /api/partner/v1/shops/12/.
	 */
	public static final String GET_SHOP="/api/partner/v1/shops/{id}/";
	
	public static final String EVENT="/api/partner/v1/events";

	public static final String UPDATES = "/api/partner/v1/updates";

	public static final String FBLIKE = "/api/partner/v1/users/{id}/fb_like";
	
	public static final String RCHPRODUCTS = "/api/partner/v1/rch/products";
	
	/**
	 * An absolute URL with a %s slot to be filled with String.format, whereas every other constant
	 * here is a path starting with a slash.
	 */
	public static final String SCLOBY_SALES = "https://api.scloby.com/v2/sales/%s";
	
	public static final String POST_NEWSHOP = "/api/partner/v1/shops";
	
	public static final String POST_NEWADMIN = "/api/partner/v1/users/admin";
	
	public static final String POST_NEWPRODUCT = "/api/partner/v1/products";
	
	public static final String BIRTHDAY = "/api/partner/v1/users/{id}/birthday";
	
	public static final String WALLET_URL = "/api/partner/v1/wallet";
	
	public static final String SUBSCRIPTION_URL = "/api/partner/v1/subscription_products";
	
	public static final String ADD_GIFTCARD = "/api/partner/v1/pass/add_giftcard";
	
	public static final String WALLET_GIFTCARD_URL = "/api/partner/v1/wallet/gift";
	
	public static final String INTERNAL_UPDATES = "/api/partner/v1/internal_updates";
}
