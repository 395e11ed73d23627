/*
 * Signs a desktop shop client in with its stored JWT, then starts everything that needs a
 * signed-in shop. postAuth reads the token's "x-ably-token" claim and fetches the shop; on success
 * it hands a Token to shopGet, which stores the credentials, loads products, sets up the user
 * cache, subscribes the shop channel and pages in users, and then startup, update checks and
 * upgrade detection run. A 401 or 404, or a token without the claim, goes to refreshTokenAbly,
 * which saves new credentials and runs postAuth again. Other failures go through postAuthCalback,
 * which reports an error code or a backoff delay to the registered callback. The authing flag,
 * both token strings and the backoff are mutable state shared by all these asynchronous callbacks.
 */
package com.lorrerio.attivitapp_desktop.comunications;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.github.plushaze.traynotification.animations.Animations;
import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.LorrerioApplication;
import com.lorrerio.attivitapp_desktop.LorrerioParams;
import com.lorrerio.attivitapp_desktop.cache.UserCache;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.CustomBackOff;
import com.lorrerio.attivitapp_desktop.model.Event;
import com.lorrerio.attivitapp_desktop.model.GenericCallback;
import com.lorrerio.attivitapp_desktop.model.InternalUpdateResponse;
import com.lorrerio.attivitapp_desktop.model.MyTrayNotification;
import com.lorrerio.attivitapp_desktop.model.RefreshToken;
import com.lorrerio.attivitapp_desktop.model.SubscriptionProduct;
import com.lorrerio.attivitapp_desktop.model.Token;
import com.lorrerio.attivitapp_desktop.model.UpdateResponse;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;

import javafx.application.Platform;
import javafx.scene.image.Image;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Singleton whose fields are shared by every request callback below, so the state of one attempt
 * is visible to the next; obtain it only through getInstance.
 */
public class LoginHandler {

    private static LoginHandler instance = null;
    /**
     * Supplies the retry delay passed to the callback when an attempt fails with no specific code;
     * postAuth(true) swaps in a new instance, while forceAuth and the refresh path keep the
     * current one.
     */
    private CustomBackOff customBackoff = new CustomBackOff(1000, 5000);

    public static LoginHandler getInstance() {
        if (instance == null) {
            instance = new LoginHandler();
        }
        return instance;
    }

    private LoginHandler() {
    }

    /**
     * Listener for results; failure receives either a server error code or a backoff delay in the
     * same Integer argument, and success is called with null.
     */
    private GenericCallback callback;
    /**
     * Re-entrancy guard: true from the start of an attempt until that attempt ends, so overlapping
     * postAuth calls return without doing anything.
     */
    private boolean authing = false;
    /**
     * Claim read from the current JWT; initializeUserCacheAndSubscribe later hands it to
     * AblyHandler.
     */
    private String ablyToken;
    /**
     * JWT read at the start of an attempt, kept so the getShop response can tell whether the
     * stored token changed meanwhile.
     */
    private String str_token;

    /**
     * Does nothing when the tablet is already authenticated or an attempt is in flight; otherwise
     * runs the getShop request and resolves it through refresh, success or failure.
     */
    public void postAuth(boolean reset_cbo) {

        if (reset_cbo) {
            customBackoff = new CustomBackOff(1000, 5000);
        }

        if (!CurrentShop.getInstance().isTabletAuthenticated()) {
            if (!authing) {

                authing = true;

                str_token = CurrentShop.getInstance().getToken();
                Logger.info("str_token set=" + (str_token != null && !str_token.isEmpty()));

                // An absent token ends the attempt quietly: the guard is cleared but no callback
                // is notified, so no retry delay is produced.
                if (str_token == null || str_token.isEmpty()) {
                    authing = false;
                    return;
                }

                // JWT.decode only parses the payload; it checks no signature, so the claim is read
                // as the server issued it.
                DecodedJWT jwt = JWT.decode(str_token);
                ablyToken = jwt.getClaim("x-ably-token").asString();
                Logger.info("ablyToken set=" + (ablyToken != null));
                // A token without the claim cannot be used for the subscription, so it is
                // refreshed first instead of fetching the shop.
                if (ablyToken != null) {

                    RestClient.getInstance().getShop(new Callback<CurrentShop>() {
                        @Override
                        public void onResponse(Call<CurrentShop> call, Response<CurrentShop> response) {
                            if (response.isSuccessful()) {

                                // If the stored token was replaced while the request ran, switch
                                // to it and re-read its claim, so the Token built below and the
                                // later subscription use the same credentials.
                                if (!str_token.equals(CurrentShop.getInstance().getToken())) {
                                    str_token = CurrentShop.getInstance().getToken();
                                    DecodedJWT jwt = JWT.decode(str_token);
                                    ablyToken = jwt.getClaim("x-ably-token").asString();
                                }

                                CurrentShop shop = response.body();
                                // Combines the current JWT, the stored refresh token and flags
                                // from the returned shop body into the Token that shopGet copies
                                // into CurrentShop.
                                Token token = new Token(
                                        str_token,
                                        CurrentShop.getInstance().getRefresh_token(),
                                        shop,
                                        shop.isFun(),
                                        shop.isIs_christmas()
                                );
                                // Runs with closeStage true, so the current stage is closed; the
                                // guard is cleared only after this returns.
                                shopGet(token);
                                authing = false;
                                DataActionHandler.getInstance().startUp();
                                // The three checks run in order, and an IOException from any of
                                // them skips the rest.
                                try {
                                    donwloadUpdates();
                                    checkPairedDeviceUpdates();
                                    checkUpgrade();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // These codes are treated as expired credentials; the guard stays
                                // set until the refresh callback clears it.
                                if (response.code() == 401 ||
                                        response.code() == 404
                                ) {
                                    refreshTokenAbly();
                                }
                                else {
                                    authing = false;
                                    // Passing null makes postAuthCalback report the next backoff
                                    // delay instead of an error code.
                                    postAuthCalback.failure(null);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<CurrentShop> call, Throwable t) {
                            // Network failure: connectivity is rechecked, then the same backoff
                            // failure path as a bad status is used.
                            RestClient.getInstance().checkInternet();
                            authing = false;
                            postAuthCalback.failure(null);
                        }
                    });
                } else {
                    refreshTokenAbly();
                }
            }
        }
    }

    /**
     * Asks the server for a new token pair; on success postAuth runs again with it, and a server
     * rejection ends in onboarding.
     */
    private void refreshTokenAbly() {
        RestClient.getInstance().refreshTokenAbly(new GenericCallback<RefreshToken>() {

            @Override
            public void success(RefreshToken token) {
                // Both the token and the refresh token must be non-empty, or the attempt fails
                // with a backoff delay.
                if (token.getToken() != null && !token.getToken().isEmpty()
                && token.getRefresh_token() != null && !token.getRefresh_token().isEmpty()) {
                    DecodedJWT jwt = JWT.decode(token.getToken());
                    String refreshedAblyToken = jwt.getClaim("x-ably-token").asString();
                    // Without this check, a refreshed token lacking the claim would reach the
                    // refresh branch of postAuth again and loop endlessly; here it fails once
                    // instead.
                    if (refreshedAblyToken != null && !refreshedAblyToken.isEmpty()) {
                        // Credentials are saved and the guard cleared before calling postAuth,
                        // because postAuth returns at once while authing is true; false keeps the
                        // current backoff.
                        CurrentShop.getInstance().setAuthenticated(token.getToken(), token.getRefresh_token());
                        authing = false;
                        postAuth(false);
                    }
                    else {
                        authing = false;
                        postAuthCalback.failure(null);
                    }
                }
                else {
                    authing = false;
                    postAuthCalback.failure(null);
                }
            }

            @Override
            public void failure(Integer error_code) {
                authing = false;
                // A non-null code means the server answered with an error, as opposed to a network
                // failure, which is retried with backoff instead.
                if (error_code != null) {
                    // The server rejected the refresh: clear the device credentials
                    // and return to onboarding.
                    Logger.info("refreshTokenAbly rejected by server, error_code=" + error_code
                            + ", returning to onboarding");
                    CurrentShop.getInstance().clearAuthentication();
                    LorrerioApplication.getInstance().showOnboarding();
                }
                else {
                    postAuthCalback.failure(null);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; with none set, results are dropped silently.
     */
    public void setCallback(GenericCallback callback) {
        this.callback = callback;
    }

    /**
     * Same as postAuth without resetting the backoff, so the delays keep their current sequence.
     */
    public void forceAuth() {
        postAuth(false);
    }

    /**
     * Shared by the failure branches above; success repeats the post-login sequence of postAuth
     * but leaves the authing flag untouched.
     */
    public GenericCallback postAuthCalback = new GenericCallback<Token>() {
        @Override
        public void success(Token token) {

            DecodedJWT jwt = JWT.decode(token.getToken());
            ablyToken = jwt.getClaim("x-ably-token").asString();

            shopGet(token);
            DataActionHandler.getInstance().startUp();
            try {
                donwloadUpdates();
                checkPairedDeviceUpdates();
                checkUpgrade();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void failure(Integer error_code) {
            // Example: failure(null) sends callback.failure(d) with d from getNextDelay, while
            // failure(500) sends callback.failure(500) and leaves the backoff unused.
            if (error_code==null) {
                int delay = customBackoff.getNextDelay();
                if (callback!=null) {
                    callback.failure(delay);
                }
            }
            else {
                if (callback!=null) {
                    callback.failure(error_code);
                }
            }
            // A shop already loaded by name with no prizes is also reported as success, so one
            // call can notify failure and then success.
            if (CurrentShop.getInstance().getName()!=null && CurrentShop.getInstance().getShop_prizes().size()==0) {
                if (callback!=null) {
                    callback.success(null);
                }
            }
        }
    };

    /**
     * Finishes a login whose token came from OTP: same steps as a normal success, but shopGet
     * keeps the stage open.
     */
    public void completeOtpAuthentication(Token token) {
        DecodedJWT jwt = JWT.decode(token.getToken());
        ablyToken = jwt.getClaim("x-ably-token").asString();

        shopGet(token, false);
        DataActionHandler.getInstance().startUp();
        try {
            donwloadUpdates();
            checkPairedDeviceUpdates();
            checkUpgrade();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void shopGet(Token token) {
        shopGet(token, true);
    }

    /**
     * Copies the token into CurrentShop before marking it authenticated, then loads products; the
     * user cache and subscription start only after the products request succeeds.
     */
    private void shopGet(Token token, boolean closeStage) {

        Logger.info("shopGet");
        CurrentShop.copy(token, true);
        CurrentShop.getInstance().setAuthenticated(token.getToken(), token.getRefresh_token());

        if (closeStage) {
            Logger.info("CHIAMO CLOSE!!");
            LorrerioApplication.getInstance().close(false);
        }

        // Example: a shop with promos requests the products with all=true, any other shop with
        // all=false.
        boolean all=false;
        if (CurrentShop.getInstance().hasPromos()) {
            all=true;
        }

        RestClient.getInstance().getProducts(all, new GenericCallback<List<com.lorrerio.attivitapp_desktop.model.Product>>() {
            @Override
            public void success(List<com.lorrerio.attivitapp_desktop.model.Product> prizes) {
                // Subscription products are requested for subscribed shops, but both callbacks do
                // nothing here.
                if (CurrentShop.getInstance().hasSubscription()) {
                    RestClient.getInstance().getSubscriptionProducts(new GenericCallback<List<SubscriptionProduct>>() {
                        @Override
                        public void success(List<SubscriptionProduct> object) {}
                        @Override
                        public void failure(Integer error_code) {}
                    });
                }
                // The cache is set up before callback.success, so listeners are notified after the
                // cache work has started.
                initializeUserCacheAndSubscribe();
                if (callback!=null) {
                    callback.success(null);
                }
                RestClient.getInstance().postPing(false);
            }
            @Override
            public void failure(Integer error) {
                // The callback receives two failures: first the error, then a backoff delay.
                if (callback!=null) {
                    callback.failure(error);
                }
                int delay = customBackoff.getNextDelay();
                if (callback!=null) {
                    callback.failure(delay);
                }
            }
        });
    }

    /**
     * Subscribes to the shop channel whenever a claim is present, even if cache initialization
     * failed; the user download starts only when it succeeded.
     */
    private void initializeUserCacheAndSubscribe() {
        UserCache.getInstance().initialize(CurrentShop.getInstance().getId(), new UserCache.Completion() {
            @Override
            public void complete(boolean success) {
                if (ablyToken != null) {
                    AblyHandler.getInstance().setToken(ablyToken);
                    AblyHandler.getInstance().subscribeChannelShop(true);
                }
                if (success) {
                    bootstrapUserCache();
                }
            }
        });
    }

    /**
     * A null generation means no bootstrap was started, so no pages are requested.
     */
    private void bootstrapUserCache() {
        UserCache.getInstance().beginBootstrap(new UserCache.Callback<Long>() {
            @Override
            public void complete(Long generation) {
                if (generation != null) {
                    downloadUsersPage(generation.longValue(), 0, 0);
                }
            }

        });
    }

    /**
     * Fetches users in pages of 200, tagged with the bootstrap generation; total counts users
     * already added and is used only for the final log.
     */
    private void downloadUsersPage(long generation, int page, int total) {
        RestClient.getInstance().getUsersIndex(page, 200, new Callback<List<CurrentUser>>() {

            @Override
            public void onResponse(Call<List<CurrentUser>> call, Response<List<CurrentUser>> response) {
                // A failed or empty response aborts the bootstrap with success false, so the cache
                // keeps its previous snapshot.
                if (!response.isSuccessful() || response.body() == null) {
                    Logger.info("UserCache bootstrap page failed; preserving previous snapshot");
                    UserCache.getInstance().finishBootstrap(generation, false, null);
                    return;
                }
                final List<CurrentUser> users = response.body();
                UserCache.getInstance().addBootstrapPage(generation, users, new UserCache.Completion() {

                    @Override
                    public void complete(boolean success) {
                        if (!success) {
                            UserCache.getInstance().finishBootstrap(generation, false, null);
                            return;
                        }
                        // A short page ends the list. Example: 450 users give pages of 200 and 200
                        // (total 0, then 200), and a third page of 50 commits with users=450;
                        // exactly 400 users need a third, empty page.
                        if (users.size() < 200) {
                            UserCache.getInstance().finishBootstrap(generation, true, new UserCache.Completion() {

                                @Override
                                public void complete(boolean committed) {
                                    Logger.info("UserCache bootstrap " + (committed ? "completed" : "failed")
                                            + ", users=" + (total + users.size()));
                                }

                            });
                        }
                        else {
                            // Recursion happens only inside the completion of the previous page,
                            // so pages are added strictly in order.
                            downloadUsersPage(generation, page + 1, total + users.size());
                        }
                    }

                });
            }

            @Override
            public void onFailure(Call<List<CurrentUser>> call, Throwable throwable) {
                Logger.info("UserCache bootstrap network failure; preserving previous snapshot");
                UserCache.getInstance().finishBootstrap(generation, false, null);
            }

        });
    }

    // Single-flight guard: only one update download runs at a time.
    private static final java.util.concurrent.atomic.AtomicBoolean updateDownloadInProgress =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    // Download the pending update jar only when it is not downloaded yet and keep it only
    // when the provided md5 matches the downloaded file. A jar already present with the
    // right md5 is left untouched; a corrupted one is deleted and downloaded again; a
    // failed download leaves no partial file behind.
    private void downloadVerifiedUpdate(String fileUrl, String expectedMd5) {
        // With no md5 there is no way to verify the file, so nothing is downloaded.
        if (expectedMd5 == null || expectedMd5.trim().isEmpty()) {
            Logger.info("Update skipped: server did not provide an md5");
            return;
        }
        // A second caller returns here while a download runs; this return is outside the try, so
        // it does not clear the flag it never set.
        if (!updateDownloadInProgress.compareAndSet(false, true)) {
            return;
        }
        // Bytes go to a .part file first, so the target path only ever holds a complete, verified
        // jar.
        java.nio.file.Path target = java.nio.file.Paths.get(LorrerioParams.NEW_UPDATED_JAR);
        java.nio.file.Path part = java.nio.file.Paths.get(LorrerioParams.NEW_UPDATED_JAR + ".part");
        try {
            // Lowercase matches toHex output, so an uppercase md5 from the server still compares
            // equal.
            String expected = expectedMd5.trim().toLowerCase();
            if (java.nio.file.Files.exists(target)) {
                if (expected.equals(md5Of(target))) {
                    return; // already downloaded and verified: do not download again
                }
                Logger.info("Pending update jar is corrupted, downloading it again");
                java.nio.file.Files.delete(target);
            }

            // Timeouts are in milliseconds: 15 seconds to connect and 30 seconds per read.
            java.net.URLConnection connection = java.net.URI.create(fileUrl).toURL().openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // The digest is updated while copying, so the file never has to be read a second time
            // to check it.
            try (java.io.InputStream in = new java.security.DigestInputStream(connection.getInputStream(), digest)) {
                java.nio.file.Files.copy(in, part, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }

            String actual = toHex(digest.digest());
            if (!expected.equals(actual)) {
                java.nio.file.Files.deleteIfExists(part);
                Logger.info("Update download discarded: md5 mismatch (expected " + expected + ", got " + actual + ")");
                return;
            }
            // If the file system cannot move atomically, the IOException is caught below and the
            // .part file is deleted.
            java.nio.file.Files.move(part, target, java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Logger.info("Update downloaded and verified");
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
            try {
                java.nio.file.Files.deleteIfExists(part);
            } catch (IOException ignored) {
                // best effort cleanup
            }
        } finally {
            // Runs on every path inside the try, including the early return for an already
            // verified jar.
            updateDownloadInProgress.set(false);
        }
    }

    /**
     * Reads the whole file through a digest stream in 8 KB chunks and returns its MD5 as lowercase
     * hex.
     */
    private static String md5Of(java.nio.file.Path file) throws IOException, java.security.NoSuchAlgorithmException {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
        try (java.io.InputStream in = new java.security.DigestInputStream(
                java.nio.file.Files.newInputStream(file), digest)) {
            byte[] buffer = new byte[8192];
            while (in.read(buffer) != -1) {
                // the digest is computed as a side effect of reading
            }
        }
        return toHex(digest.digest());
    }

    /**
     * %02x pads each byte to two digits and prints negative bytes as unsigned, so (byte) -1
     * becomes "ff" and a 16-byte MD5 becomes 32 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Asks asynchronously whether a new version exists; a non-success response has a null body and
     * ends with a log line.
     */
    public void donwloadUpdates() throws IOException {
        Call<UpdateResponse> updateResponse = RestClient.getInstance().checkUpdatesHttp(null, null, null);
        updateResponse.enqueue(new Callback<UpdateResponse>() {

            @Override
            public void onResponse(Call<UpdateResponse> call, Response<UpdateResponse> response) {
                UpdateResponse actualUpdateResponse = response.body();
                if (actualUpdateResponse == null) {
                    Logger.info("Update check returned an empty body (HTTP " + response.code() + ")");
                    return;
                }
                System.out.println("actualUpdateResponse: ");
                System.out.println("version_Available: " + actualUpdateResponse.isNew_version_avaiable());
                System.out.println("version: " + actualUpdateResponse.getVersion_name());
                System.out.println("url: " + actualUpdateResponse.getFile_url());
                System.out.println("md5: "+ actualUpdateResponse.getMd5());
                // The download runs inside the response callback, so that callback thread is busy
                // until the file is fetched and verified.
                if (actualUpdateResponse.isNew_version_avaiable()){
                    downloadVerifiedUpdate(actualUpdateResponse.getFile_url(), actualUpdateResponse.getMd5());
                }
            }

            @Override
            public void onFailure(Call<UpdateResponse> call, Throwable throwable) {
                System.out.println("Il download dell'ultima versione disponibile non è andato a buon fine, provare a chiudere e riaprire l'app");
            }
        });
    }

    /**
     * When the server reports a paired device, a clickable tray notification is shown that asks
     * the tablet to upgrade.
     */
    public void checkPairedDeviceUpdates() throws IOException {
        Call<InternalUpdateResponse> updateResponse = RestClient.getInstance().checkInternalUpdatesHttp(null, null, null);
        updateResponse.enqueue(new Callback<InternalUpdateResponse>() {
            @Override
            public void onResponse(Call<InternalUpdateResponse> call, Response<InternalUpdateResponse> response) {
                InternalUpdateResponse actualUpdateResponse = response.body();
                Logger.info("TRy SHOW flash actualUpdateResponse.getPaired_device()="
                        + (actualUpdateResponse != null ? actualUpdateResponse.getPaired_device() : null));
                if (actualUpdateResponse!=null && actualUpdateResponse.getPaired_device()!=null){
                    Logger.info("TRy SHOW flash alert");
                    // The notification is built on the JavaFX application thread, because JavaFX
                    // UI must not be created from the network callback thread.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            String title = "Nuovo Aggiornamento Lorrerio";
                            String message = "Premi qui per aggiornare il Chiosco";
                            MyTrayNotification tray = new MyTrayNotification();
                            tray.setTitle(title);
                            tray.setMessage(message);
                            Image appImg = new Image("lorrerio_icon.png");
                            tray.setImage(appImg);
                            tray.setRectangleFill(javafx.scene.paint.Paint.valueOf("#03a9f4"));
                            tray.setAnimation(Animations.POPUP);
                            // A click sends the upgrade to the tablet and closes the notification.
                            tray.onMessageClicked(event -> {
                                LorrerioApplication.getInstance().sendUpgradeToTablet();
                                tray.dismiss();
                            });
                            tray.showAndWait();
                        }
                    });
                }

            }

            @Override
            public void onFailure(Call<InternalUpdateResponse> call, Throwable throwable) {
                System.out.println("Il download dell'ultima versione disponibile non è andato a buon fine, provare a chiudere e riaprire l'app");
            }
        });
    }
    /**
     * Detects that this build was just installed by comparing the manifest specification version
     * with the one stored in a file, then stores the new version and posts an upgrade event.
     */
    public void checkUpgrade() throws IOException {
        //prendo la versione attuale del manifest
        Package aPackage = LorrerioApplication.class.getPackage();
        String versionManifest=aPackage.getSpecificationVersion();

        //prendo la versione attuale dal file
        java.io.File file = new java.io.File(LorrerioParams.CURRENT_VERSION);
        // If the file is missing, this stays empty, so any manifest version counts as new and the
        // file is created below.
        String versionFile="";

        try {
            Scanner sc = new Scanner(file);
            try
            {
                versionFile = sc.nextLine();
            }
            finally
            {
                sc.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        //log
        System.out.println("VERSIONE ATTUALE LORRERIO MANIFEST: "+versionManifest);
        System.out.println("VERSIONE ATTUALE LORRERIO FILE: "+versionFile);
        System.out.println("TOKEN ATTUALE presente: "+(CurrentShop.getInstance().getToken() != null));

        if (!versionManifest.equals(versionFile)){
            //è stato eseguito l'upgrade
            System.out.println("L'app è appena stata aggiornata");
            // FileWriter overwrites the file, so after this the stored version equals the manifest
            // and the event is not sent again on the next start.
            try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
                out.write(versionManifest);
            } catch (IOException e) {
                e.printStackTrace();
            }
            //invio l'evento upgrade
            Event upgradeEvent = new Event(Event.TYPE.upgrade.toString(), Event.VALUE.app.toString());
            RestClient.getInstance().postEvent(upgradeEvent);
        }
    }
}
