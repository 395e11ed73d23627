/*
 * Handles the update_products command by chaining asynchronous REST calls, each started only
 * inside the previous call's success callback, so the steps always run in order and any failure
 * stops the chain without logging or retry. Nothing happens unless the shop already holds a
 * non-empty token.
 */
package com.lorrerio.attivitapp_desktop.comunications.commands;

import com.google.gson.JsonObject;
import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.comunications.AblyHandler;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.GenericCallback;
import com.lorrerio.attivitapp_desktop.model.Product;
import com.lorrerio.attivitapp_desktop.model.SubscriptionProduct;
import com.lorrerio.attivitapp_desktop.model.Token;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This message command is used to update the current available products.
 * At the beginning the shop information is refreshed from the server.
 * After its refresh, it downloads the list of products and,
 * if the shop has a subscription, the list of subscription products.
 */

public class UpdateProducts extends CommandMessageType {

    private static UpdateProducts instance;
    private UpdateProducts(){
        // hidden constructor
    }

    /**
     * Lazily creates the single instance on first call.
     */
    public static UpdateProducts getInstance(){
        if (instance == null){
            instance = new UpdateProducts();
        }
        return instance;
    }

    @Override
    public boolean isMyType(JsonObject data) {
        // 1) check if the data contains the right type of messages
        boolean update_products = data.get("action").getAsString().equals("update_products");
        if (update_products){
            Logger.info("Update_products message arrived");
        }
        return update_products;
    }

    @Override
    public void handleIntent(JsonObject data) {
        String token = CurrentShop.getInstance().getToken();
        if (token != null && !token.isEmpty()){
            RestClient.getInstance().getShop(new Callback<CurrentShop>() {
                @Override
                public void onResponse(Call<CurrentShop> call, Response<CurrentShop> response) {
                    CurrentShop shop = response.body();
                    // An error status has no shop to update from.
                    if (shop == null) return;
                    // Rebuilds a Token around the refreshed shop, with empty strings for its first
                    // two arguments and the shop's isFun and isIs_christmas values, then copies it
                    // into CurrentShop with false as the second argument.
                    Token token = new Token("", "", shop,
                            shop.isFun(), shop.isIs_christmas());
                    CurrentShop.copy(token, false);
                    // hasPromos is read after the copy, so the refreshed shop decides the flag
                    // passed to getProducts.
                    boolean all = CurrentShop.getInstance().hasPromos();
                    RestClient.getInstance().getProducts(all, new GenericCallback<List<Product>>() {
                        @Override
                        public void success(List<Product> object) {
                            // Paired presence is checked only once the product list has arrived.
                            AblyHandler.getInstance().checkPairedPresence();
                            // Subscription products are fetched only when the refreshed shop has a
                            // subscription; the returned list is not used here.
                            if (CurrentShop.getInstance().hasSubscription()){
                                RestClient.getInstance().getSubscriptionProducts(new GenericCallback<List<SubscriptionProduct>>() {
                                    @Override
                                    public void success(List<SubscriptionProduct> object) {

                                    }

                                    @Override
                                    public void failure(Integer error_code) {

                                    }
                                });
                            }
                        }

                        // A product download failure skips both the presence check and the
                        // subscription fetch.
                        @Override
                        public void failure(Integer error_code) {

                        }
                    });
                }

                @Override
                public void onFailure(Call<CurrentShop> call, Throwable t) {

                }
            });
        }
    }
}
