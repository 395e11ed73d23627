/*
 * Interprets incoming JSON messages and turns each recognised shape into a change of the current
 * user, a server call or a window switch in the application. Each isX method checks for its own
 * set of keys and returns whether it took the message, so a caller can try them in turn. The
 * handler is one lazily created shared instance. A user message either replaces the current user
 * with downloaded data or, when it carries neither id nor name, finds the user in the local cache
 * asynchronously, with a sequence counter discarding lookups that a newer one has superseded.
 * Identification requests are acknowledged every time, and a timed map flags repeated interaction
 * IDs.
 */
package com.lorrerio.attivitapp_desktop.comunications;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.LorrerioApplication;
import com.lorrerio.attivitapp_desktop.cache.UserCache;
import com.lorrerio.attivitapp_desktop.model.Booster;
import com.lorrerio.attivitapp_desktop.model.CurrentDevice;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.GenericCallback;
import com.lorrerio.attivitapp_desktop.model.Pass;
import com.lorrerio.attivitapp_desktop.model.PrizePost;
import com.lorrerio.attivitapp_desktop.model.PromoPost;
import com.lorrerio.attivitapp_desktop.model.ReceiptPost;
import com.lorrerio.attivitapp_desktop.model.ReceiptResponse;
import com.lorrerio.attivitapp_desktop.model.SubscriptionProduct;
import com.lorrerio.attivitapp_desktop.model.Token;
import com.lorrerio.attivitapp_desktop.model.WalletGiftcardPost;
import com.lorrerio.attivitapp_desktop.model.WalletPost;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DataActionHandler {

    private static DataActionHandler instance;
    /**
     * Public and static; in this file it is read only by a log line in isUser.
     */
    public static Date lastUserDate;

    /**
     * Fifteen seconds. An interaction ID seen again within this span of its recorded ACK is
     * reported as a duplicate, and entries at or beyond it are purged on the next request.
     */
    private static final long RECENT_ACK_DEDUP_WINDOW_MS = 15_000;

    /**
     * Counter bumped at the start of every cache lookup. The cache callback
     * compares the sequence captured at lookup start with the current value
     * when it fires, to detect that a newer lookup has superseded it.
     */
    private long recognitionSequence = 0;

    /**
     * Interaction IDs ACKed recently, used to report duplicate requests.
     * Values are ACK timestamps.
     */
    private final Map<String, Long> recentlyAckedInteractions = new HashMap<>();

    /**
     * Creates the shared handler on the first call and returns that same object afterwards, so
     * recognitionSequence and the ACK map are common to all callers.
     */
    public static DataActionHandler getInstance(){

        if (instance == null) instance = new DataActionHandler();

        return instance;
    }

    private DataActionHandler(){

    }

    /**
     * Accepts a message as authentication only when all four keys are present and recipient_id
     * equals this device's id, then maps the whole object onto a Token. Any other message,
     * including one addressed to another device, yields null.
     */
    public Token isAuth(JsonObject data)
    {
        if(data.has("recipient_id") && data.has("token") && data.has("refresh_token") && data.has("shop")) {
            String recipient_id = data.get("recipient_id").getAsString();

            if (recipient_id.equals(CurrentDevice.getInstance().getDevice_id())) {
                Gson gson = new Gson();
                return gson.fromJson(data, Token.class);
            }
        }

        return null;
    }

    /**
     * Returns true whenever autoconv is present, whatever its value, and null rather than false
     * when it is absent, so callers must test for null. A false value also closes the open window
     * and clears the current user.
     */
    public Boolean isAutoconv(JsonObject data){
        if (data.has("autoconv"))
        {
            boolean autoconv = data.get("autoconv").getAsBoolean();
            if(!autoconv) {
                LorrerioApplication.getInstance().close(false);
                CurrentUser.setNull();
            }
            return true;
        }
        return null;
    }

    /**
     * The close key alone marks the message. action_pending is passed on to close, and when it is
     * false the current user is also cleared.
     */
    public boolean isCloseTransaction(JsonObject data)
    {
        if(data.has("close")){
            Logger.info("Close from isCloseTransaction");
            boolean action_pending = data.get("action_pending").getAsBoolean();
            LorrerioApplication.getInstance().close(action_pending);
            if(!action_pending) CurrentUser.setNull();
            return true;
        }
        return false;
    }

    /**
     * Recognises a user message by unipoint, last_name, id and first_name, and always returns true
     * for it. If id and first_name are both 404 the user was not found; if both are error there is
     * nothing to do; any other non-empty pair is a downloaded user that may replace the current
     * one. When both are empty, the local cache is searched instead.
     */
    public boolean isUser(JsonObject data)
    {
        if (data.has("unipoint") && data.has("last_name") && data.has("id") && data.has("first_name"))
        {
            // Creates a placeholder user so that the later reads of the current user's pass and
            // flags have an object. from_cache marks it as not yet confirmed by the network, which
            // later makes it eligible for replacement.
            if (CurrentUser.getInstance() == null){
                Logger.info("isUser copy");
                CurrentUser.copy(new CurrentUser());
                CurrentUser.getInstance().setFrom_cache(true);
            }

            String data_id = data.get("id").getAsString();
            String data_first_name = data.get("first_name").getAsString();
            String setpass = null;
            if (data.has("pass")) setpass = data.get("pass").getAsString();
            // An absent code key leaves code null.
            String code = (data.get("code") != null) ? data.get("code").getAsString() : null;

            Pass pass_object = null;
            if (data.has("pass_object")) {
                pass_object = new Gson().fromJson(data.get("pass_object").getAsJsonObject(), Pass.class);
            }

            Logger.info("user data action pass_object="+pass_object);

            String pass_content = null;
            // pass_content is taken from inside pass_object, and only when that nested key exists.
            if (data.has("pass_object") && data.get("pass_object").getAsJsonObject().has("pass_content")) {
                pass_content = data.get("pass_object").getAsJsonObject().get("pass_content").getAsString();
            }

            // If either identifier is non-empty, the server-answer branches run; only when both
            // are empty does the cache lookup run.
            if (!data_id.isEmpty() || !data_first_name.isEmpty()) {
                if (data_id.equals("404") && data_first_name.equals("404")) {
                    // Drop any cached record matching these identifiers
                    String phoneForCleanup = data.has("phone") ? data.get("phone").getAsString() : null;
                    // Purges any cached record matching the identifiers just used, then keeps
                    // those identifiers on a current user with id 404 so the autoconv page can act
                    // on them.
                    UserCache.getInstance().deleteByIdentifiers(setpass, code, pass_content, phoneForCleanup);

                    // User not found, show autoconv page
                    if (CurrentUser.getInstance() == null) {
                        CurrentUser.copy(new CurrentUser());
                    }
                    CurrentUser.getInstance().setId("404");
                    if (data.has("hash_type")) {
                        CurrentUser.getInstance().setHash_type(data.get("hash_type").getAsString());
                    }
                    if (setpass != null) {
                        CurrentUser.getInstance().setPass(setpass);
                    }
                    if (code != null) {
                        CurrentUser.getInstance().setCode(code);
                    }
                    if (pass_object != null) {
                        CurrentUser.getInstance().setPassObject(pass_object);
                    }

                    LorrerioApplication.getInstance().close(false);
                    LorrerioApplication.getInstance().showAutoconv();
                    return true;
                }
                if (data_id.equals("error") && data_first_name.equals("error")) {
                    // Server reported an error: nothing to update
                    return true;
                }

                // DateDeserializer is registered so that updated_at becomes a Date that can be
                // compared with the current user's.
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
                CurrentUser user = gson.fromJson(data, CurrentUser.class);

                Logger.info("save user setpass="+setpass+" curruser="+CurrentUser.getInstance().getPass());
                // The pass from this message wins; otherwise the current user's pass is carried
                // over. pass_object is carried over the same way when the message has none.
                if (setpass != null) {
                    user.setPass(setpass);
                } else if (setpass == null && CurrentUser.getInstance().getPass() != null) {
                    user.setPass(CurrentUser.getInstance().getPass());
                }
                if (pass_object == null && CurrentUser.getInstance().getPass_object() != null) {
                    user.setPassObject(CurrentUser.getInstance().getPass_object());
                }

                // The download is cached before the code decides whether to show it, so even a
                // rejected download refreshes the cache.
                UserCache.getInstance().upsert(user);

                // Only a current user that came from the cache or was just prized, or a download
                // flagged from_qr_code, can be replaced. While a merge is in progress, only a
                // merged download passes this check.
                if (CurrentUser.getInstance() != null && (CurrentUser.getInstance().isFrom_cache() || CurrentUser.getInstance().justPrized() || user.isFrom_qr_code())
                        && (!CurrentUser.getInstance().isMerging() || user.isMerged())
                ) {
                    Logger.info("User downloaded, old currentUser first_name= " + CurrentUser.getInstance().getFirst_name());
                    Logger.info("User downloaded, old currentUser id= " + CurrentUser.getInstance().getId());
                    Logger.info("User downloaded, user.getId() = " + user.getId());
                    Logger.info("CurrentUser.getInstance().getFirst_name().length()="
                            + (CurrentUser.getInstance().getFirst_name() != null ? CurrentUser.getInstance().getFirst_name().length() : null));
                    Logger.info("CurrentUser.getInstance().getUpdated_at()="+CurrentUser.getInstance().getUpdated_at());
                    Logger.info("lastUserDate="+lastUserDate);

                    // Replacement happens when the current user is a 404 placeholder, has no first
                    // name or was just prized. It also happens when it is the same user by id or
                    // pass and the download's updated_at is equal or later to the second. Example:
                    // a current 10:00:05.900 and a downloaded 10:00:05.100 both truncate to
                    // 10:00:05, so the download wins.
                    if((CurrentUser.getInstance().getId() != null && CurrentUser.getInstance().getId().equals("404"))
                            || (CurrentUser.getInstance().getFirst_name() == null || CurrentUser.getInstance().getFirst_name().isEmpty())
                            || ( (CurrentUser.getInstance().getId().equals(user.getId()) || (CurrentUser.getInstance().getPass() != null && CurrentUser.getInstance().getPass().equals(user.getPass())))
                                && isAfterDateWithoutMillisec(user.getUpdated_at(), CurrentUser.getInstance().getUpdated_at()) )
                            || CurrentUser.getInstance().justPrized()
                    ) {
                        Logger.info("LORRERIO", "CurrentUser.copy");

                        // Carry the UI state flags over to the downloaded user
                        user.setFrom_network(true);
                        if(CurrentUser.getInstance().isJustRegistered()) user.setJustRegistered(true);
                        if(CurrentUser.getInstance().isMerged()) user.setMerged(true);
                        if(CurrentUser.getInstance().isShould_set_birthday()) user.setShould_set_birthday(true);
                        if(CurrentUser.getInstance().isFrom_numpad()) user.setFrom_numpad(true);
                        if(CurrentUser.getInstance().isFrom_search()) user.setFrom_search(true);

                        // If the same user is already on screen from the cache, the window is
                        // updated in place. Otherwise it is closed and the coins view opened.
                        boolean refreshingCachedUser = CurrentUser.getInstance().isFrom_cache()
                                && CurrentUser.getInstance().getId() != null
                                && CurrentUser.getInstance().getId().equals(user.getId())
                                && LorrerioApplication.getInstance().isUserWindowShowing();

                        CurrentUser.copy(user);

                        if(refreshingCachedUser) {
                            LorrerioApplication.getInstance().refreshCurrentUserWindow();
                        }else{
                            LorrerioApplication.getInstance().close(false);
                            LorrerioApplication.getInstance().showCoins();
                        }

                        if(!CurrentUser.getInstance().isMerging()){
                        }
                    }else{
                        Logger.info("User downloaded, but current user is not the same or is more updated");
                    }
                } else if (CurrentUser.getInstance() != null) {
                    Logger.info("User downloaded, but no current user pending");
                }
            } else {
                // No id and no name: look the user up in the local cache
                final long expectedSequence = ++recognitionSequence;
                // Final copies let the anonymous callback read the identifiers used for this
                // lookup.
                final String lookupPass = setpass;
                final String lookupId = data_id;
                final String lookupPassContent = pass_content;
                final String lookupPhone = data.has("phone") ? data.get("phone").getAsString() : null;
                final Pass lookupPassObject = pass_object;

                UserCache.getInstance().find(lookupPass, lookupId, lookupPassContent, lookupPhone, new UserCache.Callback<CurrentUser>() {
                    @Override
                    public void complete(CurrentUser cachedUser) {
                        // The cached user is applied only if it was found, this is still the
                        // newest lookup, and a current user still exists. That user must also not
                        // have been replaced by network data already, unless it was just prized.
                        CurrentUser pending = CurrentUser.getInstance();
                        // Ignore stale lookups and users already refreshed from the network
                        if (cachedUser == null || expectedSequence != recognitionSequence || pending == null
                                || (pending.isFrom_network() && !pending.justPrized())) {
                            return;
                        }

                        // Identifiers from this message take precedence over the pending user's,
                        // so the identification actually used stays attached to the user shown.
                        if (lookupPass != null) {
                            cachedUser.setPass(lookupPass);
                        } else if (pending.getPass() != null) {
                            cachedUser.setPass(pending.getPass());
                        }
                        if (lookupPassObject != null) {
                            cachedUser.setPassObject(lookupPassObject);
                        } else if (pending.getPass_object() != null) {
                            cachedUser.setPassObject(pending.getPass_object());
                        }
                        // The source flags come from the pending user, and from_cache marks the
                        // result so that a later network download may replace it.
                        cachedUser.setFrom_numpad(pending.isFrom_numpad());
                        cachedUser.setFrom_scan(pending.isFrom_scan());
                        cachedUser.setFrom_search(pending.isFrom_search());
                        cachedUser.setFrom_cache(true);

                        CurrentUser.copy(cachedUser);
                        LorrerioApplication.getInstance().close(false);
                        LorrerioApplication.getInstance().showCoins();
                    }
                });
            }
            return true;
        }
        else {
            Logger.info("Not containing user fileds");
            return false;
        }
    }

    /**
     * synchronized guards the ACK map. A message that is itself an ACK, or lacks interaction_id,
     * returns false. Otherwise the request is acknowledged, and the result says whether the ID was
     * already ACKed within the window. Example: an ID at t=0 and again at t=10 s gives true; at
     * t=15 s the old entry is purged first, so the ID is recorded anew and false is returned.
     */
    public synchronized boolean isUserIdentifiedAckRequest(JsonObject data) {
        if (data.has("user_identified_ack")
                || !data.has("interaction_id")) {
            return false;
        }

        String interactionId = data.get("interaction_id").getAsString();
        long now = System.currentTimeMillis();

        // Drop old ACK records before checking for a fresh duplicate.
        recentlyAckedInteractions.entrySet()
                .removeIf(entry -> now - entry.getValue() >= RECENT_ACK_DEDUP_WINDOW_MS);

        boolean alreadyAcked = recentlyAckedInteractions.containsKey(interactionId);
        if (!alreadyAcked) {
            // A duplicate does not refresh the stored timestamp, so the window counts from the
            // first ACK.
            recentlyAckedInteractions.put(interactionId, now);
        }

        // Always ACK the current request, duplicates included.
        sendUserIdentifiedAck(interactionId);

        return alreadyAcked;
    }

    /**
     * Builds the ACK addressed to the shop's paired device and publishes it through AblyHandler.
     */
    private void sendUserIdentifiedAck(String interactionId) {
        JsonObject ack = new JsonObject();
        ack.addProperty("user_identified_ack", true);
        ack.addProperty("interaction_id", interactionId);
        ack.addProperty("recipient_id", CurrentShop.getInstance().getPairedDevice());

        Logger.info("user_identified ACK sent interaction_id="+interactionId);
        AblyHandler.getInstance().publish(ack.toString());
    }

    /**
     * Returns true when the first date is equal to or later than the second, compared at second
     * precision. A null first date never counts as newer, and a null second date makes any
     * non-null first date newer.
     */
    public boolean isAfterDateWithoutMillisec(Date updated_at, Date current_updated_at) {
        if(updated_at == null) return false;
        if(current_updated_at == null) return true;

        Calendar cal = Calendar.getInstance();
        cal.setTime(updated_at);
        cal.set(Calendar.MILLISECOND, 0);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(current_updated_at);
        cal2.set(Calendar.MILLISECOND, 0);

        // Calendar.equals also compares calendar settings, and these match here because both
        // calendars come from Calendar.getInstance().
        return cal.after(cal2) || cal.equals(cal2);
    }

    /**
     * Handles an amount sent with the tilby key. When a current user exists, a receipt marked
     * from_rch_bill is posted for them. The shape returns true even without a user, in which case
     * nothing is posted.
     */
    public boolean isTilbyReceipt(JsonObject data) {
        if (data.has("final_amount") && data.has("tilby")) {
            Double final_amount = data.get("final_amount").getAsDouble();

            Logger.info("final_amount="+final_amount);
            if (CurrentUser.getInstance() != null) {
                String pass_content = null;
                if (CurrentUser.getInstance().getPass_object() != null) {
                    pass_content = CurrentUser.getInstance().getPass_object().getPass_content();
                }
                ReceiptPost receiptPost = new ReceiptPost(
                        CurrentUser.getInstance().getId(),
                        final_amount,
                        CurrentUser.getInstance().getPass(),
                        pass_content,
                        CurrentUser.getInstance().isFrom_qr_code(),
                        false,
                        CurrentUser.getInstance().isFrom_scan(),
                        CurrentUser.getInstance().isFrom_numpad(),
                        CurrentUser.getInstance().isFrom_search()
                );

                receiptPost.setFrom_rch_bill(true);

                // Only the first active booster is looked at. Its multiplier takes precedence over
                // its addition, and nothing is applied unless it is default-enabled.
                if (CurrentShop.getInstance().hasDefaultEnabledBoosters()) {
                    Booster booster = CurrentShop.getInstance().getActiveBoosters().get(0);
                    if(booster.isDefault_enabled()) {
                        if (booster.getMultiplier() != null) {
                            receiptPost.setMultiplier(booster.getMultiplier());
                        } else if (booster.getAddition() != null) {
                            receiptPost.setAddition(booster.getAddition());
                        }
                    }
                }

                // On success the receipt view is shown, and the user's shop coins are published
                // together with the amount. On failure the event is only logged and the current
                // window stays open.
                final CurrentUser user = CurrentUser.getInstance();
                RestClient.getInstance().postReceipts(receiptPost, new GenericCallback<ReceiptResponse>() {
                    @Override
                    public void success(ReceiptResponse receiptResponse) {
                        Logger.info("Receipt success");
                        LorrerioApplication.getInstance().close(false);

                        Logger.info("final_amount="+receiptPost.getAmount());
                        LorrerioApplication.getInstance().showReceiptSuccess(receiptPost);

                        // The user the receipt was posted for, so his coins are published even
                        // when the current user was cleared meanwhile.
                        ReceiptResponse rr = new ReceiptResponse(user.getShop_coins(), final_amount);
                        AblyHandler.getInstance().publish(new Gson().toJson(rr));
                    }

                    @Override
                    public void failure(Integer errorCode) {

                        Logger.info("Receipt failure");
                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * Deducts prize_coins from the user's shop coins and increments the prize counter before
     * showing the success view. Example: 120 shop coins and prize_coins 50 leave 70.
     */
    public boolean isPrize(JsonObject data) {

        if (data.has("product_id") && data.has("user_id")){

            String product_id = data.get("product_id").getAsString();
            String user_id = data.get("user_id").getAsString();
            int prize_coins = data.get("prize_coins").getAsInt();

            if (product_id != null && user_id != null) {
                Gson gson = new Gson();
                PrizePost pp = gson.fromJson(data, PrizePost.class);
                LorrerioApplication.getInstance().close(false);

                CurrentUser.getInstance().addPrizes_counter();
                CurrentUser.getInstance().setCoins(CurrentUser.getInstance().getShop_coins()-prize_coins);

                LorrerioApplication.getInstance().showPrizeSuccess(pp);
                return true;
            }
        }
        return false;
    }

    /**
     * A promo needs user_id, type and product. It reuses the prize success view with a PromoPost
     * and changes no coins.
     */
    public boolean isPromo(JsonObject data) {

        if (data.has("user_id") && data.has("type") && data.has("product")){

            Gson gson = new Gson();
            PromoPost pp = gson.fromJson(data, PromoPost.class);
            LorrerioApplication.getInstance().close(false);

            LorrerioApplication.getInstance().showPrizeSuccess(pp);

            return true;
        }
        return false;
    }

    /**
     * Marks the current user as received from the tablet and shows the coins view. When there is
     * no current user, the message is not taken.
     */
    public boolean isUserReceived(JsonObject data) {

        if (data.has("user_received") && CurrentUser.getInstance() != null){
            CurrentUser.getInstance().setReceived_from_tablet(true);
            LorrerioApplication.getInstance().close(false);
            LorrerioApplication.getInstance().showCoins();

            return true;
        }
        return false;
    }

    /**
     * Both keys are read as BigInteger before the whole object is mapped to a SubscriptionProduct
     * and handed to the application.
     */
    public boolean isSubscriptionProduct(JsonObject data) {

        if (data.has("coins_per_product") && data.has("quantity")){

            BigInteger coins_per_product = data.get("coins_per_product").getAsBigInteger();
            BigInteger quantity = data.get("quantity").getAsBigInteger();

            if (coins_per_product != null && quantity != null) {
                Gson gson = new Gson();
                SubscriptionProduct sprod = gson.fromJson(data, SubscriptionProduct.class);

                LorrerioApplication.getInstance().subscriptionReceived(sprod);

                return true;
            }
        }
        return false;
    }

    /**
     * A message with wallet false is not taken and returns false.
     */
    public boolean isWalletPost(JsonObject data) {

        if (data.has("wallet")){

            boolean wallet = data.get("wallet").getAsBoolean();
            Integer amount = data.get("amount").getAsInt();

            if (wallet && amount != null) {
                Gson gson = new Gson();
                WalletPost walletP = gson.fromJson(data, WalletPost.class);

                LorrerioApplication.getInstance().walletReceived(walletP);

                return true;
            }
        }
        return false;
    }

    /**
     * Same pattern as isWalletPost, keyed on giftcard and mapped to a WalletGiftcardPost.
     */
    public boolean isWalletGiftcardPost(JsonObject data) {

        if (data.has("giftcard")){

            boolean giftcard = data.get("giftcard").getAsBoolean();
            Integer amount = data.get("amount").getAsInt();

            if (giftcard && amount != null) {
                Gson gson = new Gson();
                WalletGiftcardPost wallet = gson.fromJson(data, WalletGiftcardPost.class);

                LorrerioApplication.getInstance().walletGiftcardReceived(wallet);

                return true;
            }
        }
        return false;
    }


    /**
     * A new presence restores the application only when the shop's tablet is authenticated. A lost
     * presence always reports disconnection.
     */
    public void newPresence() throws IOException {
        // Only restore the shell when the tablet is authenticated.
        if(CurrentShop.getInstance().isTabletAuthenticated()){
            LorrerioApplication.getInstance().onApplicationConnected(true);
        }

    }

    public void presenceLost() throws IOException {
        LorrerioApplication.getInstance().onApplicationConnected(false);
    }

    /**
     * shutDown and startUp only forward the lifecycle event to the application.
     */
    public void shutDown(){
        LorrerioApplication.getInstance().onApplicationShutdown();
    }

    public void startUp(){
        LorrerioApplication.getInstance().onApplicationStart();
    }
}
