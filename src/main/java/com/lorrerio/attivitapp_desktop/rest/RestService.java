/*
 * Declares the partner API as a Retrofit interface: each method only describes one HTTP request,
 * with its path, headers, query and body, and returns a Call that the caller runs with execute or
 * enqueue. Paths come from AttivitAppParams and LorrerioParams, and most methods take two
 * caller-supplied header values, the bearer and the sid. Several pairs, such as postGift and
 * postGiftSync, declare identical requests; whether they block or run in the background depends
 * only on how the caller runs the returned Call.
 */
package com.lorrerio.attivitapp_desktop.rest;

import com.lorrerio.attivitapp_desktop.LorrerioParams;
import com.lorrerio.attivitapp_desktop.model.AttivitappAuthPost;
import com.lorrerio.attivitapp_desktop.model.ChangeBirthday;
import com.lorrerio.attivitapp_desktop.model.ChangeEmail;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.DeliverPairingCodePost;
import com.lorrerio.attivitapp_desktop.model.DeliverPairingCodeResponse;
import com.lorrerio.attivitapp_desktop.model.DevicePairingRequestPost;
import com.lorrerio.attivitapp_desktop.model.DevicePairingRequestResponse;
import com.lorrerio.attivitapp_desktop.model.Event;
import com.lorrerio.attivitapp_desktop.model.GenericError;
import com.lorrerio.attivitapp_desktop.model.GiftcardPass;
import com.lorrerio.attivitapp_desktop.model.InternalUpdateResponse;
import com.lorrerio.attivitapp_desktop.model.Logcat;
import com.lorrerio.attivitapp_desktop.model.LoginUser;
import com.lorrerio.attivitapp_desktop.model.Ping;
import com.lorrerio.attivitapp_desktop.model.PrizePost;
import com.lorrerio.attivitapp_desktop.model.Product;
import com.lorrerio.attivitapp_desktop.model.PromoPost;
import com.lorrerio.attivitapp_desktop.model.RCHProductPost;
import com.lorrerio.attivitapp_desktop.model.ReceiptPost;
import com.lorrerio.attivitapp_desktop.model.ReceiptResponse;
import com.lorrerio.attivitapp_desktop.model.RefreshToken;
import com.lorrerio.attivitapp_desktop.model.RegisterTablet;
import com.lorrerio.attivitapp_desktop.model.ReplacePass;
import com.lorrerio.attivitapp_desktop.model.SearchResponse;
import com.lorrerio.attivitapp_desktop.model.SubscriptionProduct;
import com.lorrerio.attivitapp_desktop.model.SubscriptionProductPost;
import com.lorrerio.attivitapp_desktop.model.Token;
import com.lorrerio.attivitapp_desktop.model.UpdateResponse;
import com.lorrerio.attivitapp_desktop.model.WalletGiftcardPost;
import com.lorrerio.attivitapp_desktop.model.WalletPost;
import com.lorrerio.attivitapp_desktop.model.WalletUser;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RestService {
	
	/**
	 * Header name for the bearer parameter in each authenticated method; the value passed by the
	 * caller is sent under this name.
	 */
	String HEADER_STRING = "Authorization:Bearer";
	/**
	 * Header name used for the sid parameter, so the sid value travels as an Accept header.
	 */
	String HEADER_STRING_SID = "Accept";
	

	@GET(AttivitAppParams.FIND_ADMIN)
    Call<LoginUser> findAdmin(@Query("email") String email, 
   		 @Query("phone") String phone);
   
   /**
    * Posts the RefreshToken body to a path defined in LorrerioParams and gets a RefreshToken back,
    * with no auth header parameters.
    */
   @POST(LorrerioParams.REFRESH_URL)
   Call<RefreshToken> refreshToken(@Body RefreshToken refresh);
   
   @POST(AttivitAppParams.RECEIPTS_URL)
   Call<ReceiptResponse> postReceipts(@Header(HEADER_STRING) String bearer,@Header(HEADER_STRING_SID) String sid, @Body ReceiptPost receipt);
   
   /**
    * Sent without auth header parameters; the response body is converted to a Token.
    */
   @POST(LorrerioParams.LOGIN_URL)
   Call<Token> postAuth(@Body AttivitappAuthPost attivitappAuthPost);
   
   /**
    * Both pairing calls carry no auth headers and differ only in path, body and response type.
    */
   @POST(AttivitAppParams.DEVICE_PAIRING_REQUESTS)
   Call<DevicePairingRequestResponse> postDevicePairingRequest(@Body DevicePairingRequestPost requestPost);
   
   @POST(AttivitAppParams.DEVICE_PAIRING_REQUESTS_DELIVER_CODE)
   Call<DeliverPairingCodeResponse> postDeliverPairingCode(@Body DeliverPairingCodePost deliverCodePost);

	/**
	 * shop_id replaces {id} in the path, URL-encoded by Retrofit, and null Boolean flags are left
	 * out of the query; for example shop_id 12 with w_product true, the other flag null and
	 * device_id d1 gives /api/partner/v1/shops/12/?w_product=true&device_id=d1.
	 */
	@Headers("Accept: application/json")
	@GET(AttivitAppParams.GET_SHOP)
	Call<CurrentShop> getShop(@Header(HEADER_STRING) String bearer,
			@Header(HEADER_STRING_SID) String sid,
			@Path("id") String shop_id,
			@Query("w_product") Boolean w_product,
			@Query("w_attivitapp_product") Boolean w_attivitapp_product,
			@Query("device_id") String deviceId);
   
   @POST(AttivitAppParams.RECEIPTS_URL)
   Call<ReceiptResponse> postReceiptsSync(@Header(HEADER_STRING) String bearer, @Header(HEADER_STRING_SID) String sid, @Body ReceiptPost receipt);
   
   @Headers("Accept: application/json")
   @POST(AttivitAppParams.PRIZE_URL)
   Call<GenericError> postGift(@Header(HEADER_STRING) String bearer, @Header(HEADER_STRING_SID) String sid, @Body PrizePost prize);
   
   @Headers("Accept: application/json")
   @POST(AttivitAppParams.PRIZE_URL)
   Call<GenericError> postGiftSync(@Header(HEADER_STRING) String bearer, @Header(HEADER_STRING_SID) String sid, @Body PrizePost prize);
   
   @GET(AttivitAppParams.GET_SUBSCRIPTION_PRODUCTS)
   Call<List<SubscriptionProduct>> getSubscriptionProducts(@Header(HEADER_STRING) String bearer, @Header(HEADER_STRING_SID) String sid);
   
   /**
    * prize_id fills {id}, so deleting prize 5 sends DELETE /api/partner/v1/prizes/5.
    */
   @Headers("Accept: application/json")
   @DELETE(AttivitAppParams.PRIZE_DELETE_URL)
   Call<GenericError> deleteGiftSync(@Header(HEADER_STRING) String bearer, @Header(HEADER_STRING_SID) String sid, @Path("id") String prize_id);
   
   @Headers("Accept: application/json")
   @POST(AttivitAppParams.PROMO)
   Call<GenericError> postPromo(@Header(HEADER_STRING) String bearer, @Header(HEADER_STRING_SID) String sid, @Body PromoPost promo);
   
   @Headers("Accept: application/json")
   @POST(AttivitAppParams.PROMO)
   Call<GenericError> postPromoSync(@Header(HEADER_STRING) String bearer, @Header(HEADER_STRING_SID) String sid, @Body PromoPost promo);
   
   /**
    * Same request as postPingSync, but the response body is converted to a Token here and to a
    * GenericError there.
    */
   @Headers("Accept: application/json")
   @POST(AttivitAppParams.PING)
   Call<Token> postPing(@Header(HEADER_STRING) String bearer,@Header(HEADER_STRING_SID) String sid, @Body Ping ping);
   
   @Headers("Accept: application/json")
   @POST(AttivitAppParams.PING)
   Call<GenericError> postPingSync(@Header(HEADER_STRING) String bearer,@Header(HEADER_STRING_SID) String sid, @Body Ping ping);
   
   /**
    * The return type is GenericError parameterised with CurrentUser; Retrofit passes this full
    * generic type to the converter so the nested user can be built.
    */
   @Headers("Accept: application/json")
   @POST(AttivitAppParams.REGISTER)
   Call<GenericError<CurrentUser>> postRegisterFromTablet(@Header(HEADER_STRING) String bearer,@Header(HEADER_STRING_SID) String sid, @Body RegisterTablet registerTablet);
   
   @Headers("Accept: application/json")
   @POST(AttivitAppParams.REPLACE_PASS)
   Call<GenericError> postReplacePass(@Header(HEADER_STRING) String bearer,@Header(HEADER_STRING_SID) String sid, @Body ReplacePass replacePass);
   
   @Headers("Accept: application/json")
   @POST(AttivitAppParams.LOGCAT)
   Call<GenericError> postLogcat(@Header(HEADER_STRING) String bearer,@Header(HEADER_STRING_SID) String sid, @Body Logcat logcat);
   
   /**
    * user_id fills {id} in the path while the ChangeEmail object is sent as the body.
    */
   @Headers("Accept: application/json")
   @POST(AttivitAppParams.CHANGE_EMAIL)
   Call<GenericError> postChangeEmailSync(@Header(HEADER_STRING) String bearer,@Header(HEADER_STRING_SID) String sid, 
		   @Path("id") String user_id, 
		   @Body ChangeEmail changeEmail);
   
   @Headers("Accept: application/json")
   @POST(AttivitAppParams.EVENT)
   Call<GenericError> postEventSync(@Header(HEADER_STRING) String bearer,@Header(HEADER_STRING_SID) String sid, @Body Event event);
   
   /**
    * Sent without auth headers; Cache-Control: no-cache asks caches between client and server to
    * revalidate rather than serve a stored reply.
    */
   @Headers("Cache-Control: no-cache")
   @GET(AttivitAppParams.UPDATES)
   Call<UpdateResponse> getUpdatesSync(
		   @Query("device_id") String device_id, 
		   @Query("device_type") String device_type,
		   @Query("current_version") String current_version
		   );
   
   /**
    * check_paired_device is a primitive boolean, so it is always sent, as true or false, while a
    * null String parameter is dropped.
    */
   @Headers("Cache-Control: no-cache")
   @GET(AttivitAppParams.INTERNAL_UPDATES)
   Call<InternalUpdateResponse> getInternalUpdatesSync(
		   @Query("device_id") String device_id, 
		   @Query("device_type") String device_type,
		   @Query("current_version") String current_version,
		   @Query("check_paired_device") boolean checkPaired
		   );

    @Headers("Accept: application/json")
    @POST(AttivitAppParams.FBLIKE)
    Call<GenericError> postFacebookLike(@Header(HEADER_STRING) String bearer,
                                        @Header(HEADER_STRING_SID) String sid,
                                        @Path("id") String idUser);
    
    @Headers("Accept: application/json")
    @POST(AttivitAppParams.RCHPRODUCTS)
    Call<GenericError> postRchProducts(@Header(HEADER_STRING) String bearer,@Header(HEADER_STRING_SID) String sid, @Body RCHProductPost rchProductPost);
    
    @Headers("Accept: application/json")
    @POST(AttivitAppParams.BIRTHDAY)
    Call<GenericError> postBirthday(@Header(HEADER_STRING) String bearer,@Header(HEADER_STRING_SID) String sid, 
    		@Path("id") String user_id, 
		   @Body ChangeBirthday changeBirthday);

    /**
     * page and per_page are int, so both are always in the query, e.g. ?page=2&per_page=50.
     */
    @Headers("Cache-Control: no-cache")
    @GET(AttivitAppParams.USERS_INDEX)
    Call<List<CurrentUser>> getUsersIndex(@Header(HEADER_STRING) String bearer,
                                            @Header(HEADER_STRING_SID) String sid,
                                            @Query("page") int page,
                                            @Query("per_page") int per_page);
    
    /**
     * all is a Boolean object; passing null omits it from the query.
     */
    @GET(AttivitAppParams.GET_PRODUCTS)
    Call<List<Product>> getProducts(@Header(HEADER_STRING) String bearer, 
    		@Header(HEADER_STRING_SID) String sid,
    		@Query("all") Boolean all);
    
    /**
     * Unlike most posts here, the response is converted to a WalletUser rather than a
     * GenericError.
     */
    @Headers("Accept: application/json")
    @POST(AttivitAppParams.WALLET_URL)
    Call<WalletUser> postWallet(@Header(HEADER_STRING) String bearer, 
    		@Header(HEADER_STRING_SID) String sid,
    		@Body WalletPost walletPost);
    
    @Headers("Accept: application/json")
    @POST(AttivitAppParams.SUBSCRIPTION_URL)
    Call<GenericError> postSubscriptionSync(@Header(HEADER_STRING) String bearer,@Header(HEADER_STRING_SID) String sid,
    		@Body SubscriptionProductPost subscriptionProductPost);
    
    @Headers("Accept: application/json")
	@POST(AttivitAppParams.ADD_GIFTCARD)
	Call<GenericError> postAddGiftcard(@Header(HEADER_STRING) String bearer, 
			@Header(HEADER_STRING_SID) String sid,
			@Body GiftcardPass giftcardPass);

	@Headers("Accept: application/json")
	@POST(AttivitAppParams.WALLET_GIFTCARD_URL)
	Call<GenericError> postWalletGiftcard(@Header(HEADER_STRING) String bearer, 
			@Header(HEADER_STRING_SID) String sid,
			@Body WalletGiftcardPost walletGiftcardPost);
	
	/**
	 * Uses the version 2 search path with a single free-text q parameter and returns a
	 * SearchResponse.
	 */
	@Headers("Accept: application/json")
	@GET(AttivitAppParams.USER_SEARCH_URL_v2)
	Call<SearchResponse> getSearchUser(@Header(HEADER_STRING) String bearer, 
			@Header(HEADER_STRING_SID) String sid, 
			@Query("q") String q);
	
	/**
	 * This method and getSearchUserByPhone share the version 1 path and differ only in whether
	 * email or phone is sent; null response_in_http or sender_id values are omitted from the
	 * query.
	 */
	@Headers("Accept: application/json")
	@GET(AttivitAppParams.USER_SEARCH_URL)
	Call<CurrentUser> getSearchUserByEmail(@Header(HEADER_STRING) String bearer, 
			@Header(HEADER_STRING_SID) String sid, 
			@Query("email") String email, 
			@Query("response_in_http") Boolean response_in_http,
			@Query("sender_id") String sender_id);
	
	@Headers("Accept: application/json")
	@GET(AttivitAppParams.USER_SEARCH_URL)
	Call<CurrentUser> getSearchUserByPhone(@Header(HEADER_STRING) String bearer, 
			@Header(HEADER_STRING_SID) String sid, 
			@Query("phone") String phone, 
			@Query("response_in_http") Boolean response_in_http,
			@Query("sender_id") String sender_id);
}
