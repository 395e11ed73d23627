/*
 * Wraps a Retrofit service over OkHttp so the desktop client can authenticate a shop, pair
 * devices, look up users and products, and send receipts, pings, events and subscriptions. Reads
 * go out at once as enqueued calls, and their results are mapped onto GenericCallback success or
 * failure. Writes are wrapped as Quartz jobs, each with its data map, and handed to one shared
 * scheduler, while the *Http methods expose the same requests as raw calls. Every authenticated
 * call takes its token and shop id from the CurrentShop singleton. A static interceptor renews
 * that token when the server reports expiry, and a static flag stops further renewal after a
 * refresh fails.
 */
package com.lorrerio.attivitapp_desktop.rest;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.LorrerioParams;
import com.lorrerio.attivitapp_desktop.cache.UserCache;
import com.lorrerio.attivitapp_desktop.comunications.AblyHandler;
import com.lorrerio.attivitapp_desktop.jobs.DeletePrizeJob;
import com.lorrerio.attivitapp_desktop.jobs.EventJob;
import com.lorrerio.attivitapp_desktop.jobs.PingJob;
import com.lorrerio.attivitapp_desktop.jobs.ReceiptJob;
import com.lorrerio.attivitapp_desktop.jobs.SubscriptionJob;
import com.lorrerio.attivitapp_desktop.model.AttivitappAuthPost;
import com.lorrerio.attivitapp_desktop.model.CurrentDevice;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.CustomBackOff;
import com.lorrerio.attivitapp_desktop.model.DeliverPairingCodePost;
import com.lorrerio.attivitapp_desktop.model.DeliverPairingCodeResponse;
import com.lorrerio.attivitapp_desktop.model.DevicePairingRequestPost;
import com.lorrerio.attivitapp_desktop.model.DevicePairingRequestResponse;
import com.lorrerio.attivitapp_desktop.model.Event;
import com.lorrerio.attivitapp_desktop.model.FixedShop;
import com.lorrerio.attivitapp_desktop.model.GenericCallback;
import com.lorrerio.attivitapp_desktop.model.GenericError;
import com.lorrerio.attivitapp_desktop.model.InternalUpdateResponse;
import com.lorrerio.attivitapp_desktop.model.LoginUser;
import com.lorrerio.attivitapp_desktop.model.Ping;
import com.lorrerio.attivitapp_desktop.model.Product;
import com.lorrerio.attivitapp_desktop.model.ReceiptPost;
import com.lorrerio.attivitapp_desktop.model.ReceiptResponse;
import com.lorrerio.attivitapp_desktop.model.RefreshToken;
import com.lorrerio.attivitapp_desktop.model.SearchResponse;
import com.lorrerio.attivitapp_desktop.model.SubscriptionProduct;
import com.lorrerio.attivitapp_desktop.model.SubscriptionProductPost;
import com.lorrerio.attivitapp_desktop.model.Token;
import com.lorrerio.attivitapp_desktop.model.UpdateResponse;
import com.lorrerio.attivitapp_desktop.model.WalletGiftcardPost;
import com.lorrerio.attivitapp_desktop.model.WalletPost;
import com.lorrerio.attivitapp_desktop.model.WalletUser;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One shared instance, obtained through getInstance. The private constructor builds the HTTP
 * client, the Retrofit service and the scheduler once.
 */
public class RestClient {

    /**
     * Prefix for the session header value that authenticated requests send, with the shop id
     * appended: shop id "42" is sent as "sid:42". The field is public but not static, so code
     * reaches it through the instance.
     */
    public final String SID_HEADER = "sid:";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static RestClient instance;

    private OkHttpClient okHttpClient;

    /**
     * Quartz scheduler started in the constructor and shared by every job-based method. Job and
     * trigger keys are unique within a scheduler, and the fixed identities used below depend on
     * that.
     */
    private Scheduler mScheduler;

    /**
     * Auth-failure breaker shared by all requests. Once a refresh attempt fails it is set to true,
     * and the interceptor stops trying to renew tokens and passes 401 responses through unchanged
     * until resetAuthenticationLostState clears it.
     */
    private static final AtomicBoolean authFailureNotified = new AtomicBoolean(false);
    /**
     * Monitor that serializes token renewal, so that concurrent requests which all hit an expired
     * token cause at most one refresh call at a time.
     */
    private static final Object refreshLock = new Object();

    /**
     * Lets callers ask whether the breaker has tripped, meaning the stored refresh token was
     * rejected.
     */
    public static boolean isAuthenticationLost() {
        return authFailureNotified.get();
    }

    /**
     * Clears the breaker so the interceptor tries refreshes again. The stored tokens are left as
     * they are.
     */
    public static void resetAuthenticationLostState() {
        authFailureNotified.set(false);
    }

    /**
     * Static because the static interceptor needs it to issue the refresh call. It is assigned in
     * the constructor, and that runs before any request can pass through the interceptor, because
     * the interceptor is attached only to this instance's client.
     */
    private static RestService service;

    public static RestClient getInstance() {
        if (instance == null) {
            instance = new RestClient();
        }
        return instance;
    }

    /**
     * Application interceptor that handles expired tokens. On a 401 whose JSON body carries msg
     * "TokenExpiredError", it either retries with a token another thread already obtained or
     * performs a blocking refresh. After a refresh it stores the new pair in CurrentShop and
     * replays the request once with the new token. Every other response, and any 401 it cannot
     * recover, goes back to the caller with its body intact.
     */
    private static final Interceptor tokenInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            Response response = chain.proceed(request);
            // Only 401 is examined; any other status, including 403, passes through untouched.
            if (response.code() == 401) {
                ResponseBody httpBody = response.body();
                MediaType contentType = httpBody.contentType();
                // Reading the body consumes the stream. That is why every path that does not
                // replay the request rebuilds the response from this buffered string further down.
                String bodyString = httpBody.string();
                try {
                    JSONObject body = new JSONObject(bodyString);
                    // Any other message, or a body with no "msg" key, skips refreshing and falls
                    // through to returning the original 401. A body that is not JSON throws
                    // JSONException and ends up the same way.
                    if (body.has("msg") && body.get("msg").equals("TokenExpiredError")) {
                        // Double-checked test. The unsynchronized check skips the lock once the
                        // breaker has tripped, and the second check inside the lock catches a trip
                        // made by a thread that held the lock first.
                        if (!authFailureNotified.get()) {
                            synchronized (refreshLock) {
                                if (!authFailureNotified.get()) {
                                    // If the token was already replaced since this request was sent, retry with the current one.
                                    String tokenUsedByThisRequest = request.header(RestService.HEADER_STRING);
                                    String currentToken = CurrentShop.getInstance().getToken();
                                    // Example: threads A and B both send with token T1 and both
                                    // get the expiry error. A refreshes to T2 while B waits on the
                                    // lock. B then sees that T2 differs from T1 and replays with
                                    // T2, so the refresh token is not spent a second time.
                                    if (currentToken != null && !currentToken.isEmpty() && !currentToken.equals(tokenUsedByThisRequest)) {
                                        // The replayed response is returned as-is; a second 401 is
                                        // not examined again.
                                        return chain.proceed(request.newBuilder()
                                                .header(RestService.HEADER_STRING, currentToken)
                                                .build());
                                    }

                                    // Fetch an access token synchronously.
                                    String refresh_token = CurrentShop.getInstance().getRefresh_token();
                                    // execute() blocks this network thread until the refresh
                                    // finishes, which is what lets the original request be
                                    // replayed inside the same intercept call. The refresh request
                                    // itself goes through this same client and interceptor.
                                    retrofit2.Response<RefreshToken> refreshResponse = service.refreshToken(new RefreshToken(refresh_token, CurrentDevice.getInstance().getDevice_id())).execute();
                                    if (refreshResponse.isSuccessful()) {
                                        RefreshToken refreshToken = refreshResponse.body();
                                        if (refreshToken != null) {
                                            // Both the access token and the refresh token are
                                            // replaced, so later requests read the new access
                                            // token from CurrentShop.
                                            CurrentShop.getInstance().setAuthenticated(refreshToken.getToken(), refreshToken.getRefresh_token());
                                            // The replay carries the new token, and its response
                                            // takes the place of the 401 for the caller.
                                            return chain.proceed(request.newBuilder()
                                                    .header(RestService.HEADER_STRING, refreshToken.getToken())
                                                    .build());
                                        }
                                    }
                                    // Refresh attempt itself failed, or gave no tokens — treat
                                    // as auth loss.
                                    authFailureNotified.set(true);
                                    // Only one thread reaches this line per trip, because threads
                                    // waiting on the lock then see the flag already set.
                                    Logger.info("RestClient refresh_token failed (code=" + refreshResponse.code() + "), tripping auth-failure breaker");
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Rebuilt with the original content type and the buffered string, so the caller
                // can still read the error body after this interceptor consumed it.
                ResponseBody body = ResponseBody.create(contentType, bodyString);
                return response.newBuilder().body(body).build();
            }
            return response;
        }
    };

    /**
     * Builds, in order, the logging and token interceptors, the address filter and the protocol
     * restriction, then puts Retrofit on top of the finished client. A failure to start the
     * scheduler is only printed, so construction always completes.
     */
    private RestClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC level logs request and response lines, not headers or bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder build = new OkHttpClient.Builder();
        // Reads and connects may each take up to a minute on slow links, while writes fail after
        // 15 seconds.
        build.readTimeout(60, TimeUnit.SECONDS);
        build.connectTimeout(60, TimeUnit.SECONDS);
        build.writeTimeout(15, TimeUnit.SECONDS);
        build.addInterceptor(logging);
        // The logging interceptor was added first and wraps this one. It therefore records the
        // original request and whatever final response comes back from here, and a replay after a
        // refresh is not logged separately.
        build.addInterceptor(tokenInterceptor);

        // Prefer IPv4 addresses when DNS returns both; fall back to all addresses otherwise.
        build.dns(hostname -> {
            // Example: a lookup that returns one IPv6 and two IPv4 addresses yields only the two
            // IPv4 ones. A lookup with only IPv6 addresses is returned unchanged, so the filter
            // never leaves the result empty.
            List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);
            List<InetAddress> ipv4 = addresses.stream()
                    .filter(a -> a instanceof Inet4Address)
                    .collect(Collectors.toList());
            return ipv4.isEmpty() ? addresses : ipv4;
        });

        // Force HTTP/1.1.
        build.protocols(Collections.singletonList(Protocol.HTTP_1_1));

        okHttpClient = build.build();

        // Gson converts JSON bodies into the model classes, and the base URL comes from the
        // application's parameters class.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(LorrerioParams.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        // Assigning the static field here is what lets the interceptor make refresh calls.
        service = retrofit.create(RestService.class);

        try {
            // Started once here; jobs scheduled later run as soon as their startNow triggers fire.
            mScheduler = StdSchedulerFactory.getDefaultScheduler();
            mScheduler.start();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes connectivity by opening a non-blocking channel, closed again at once, to a fixed
     * public host on port 80. It reports a problem only when opening or starting the connection
     * throws, for example when the host name cannot be resolved. The result is not returned; an
     * internet-off event is queued through postEvent instead.
     */
    public void checkInternet() {
        try (SocketChannel channel = SocketChannel.open()) {
            //Make a socket/connection
            InetSocketAddress socketAddress = new InetSocketAddress("google.it", 80);
            channel.configureBlocking(false);
            // In non-blocking mode connect returns without waiting for the handshake to finish.
            channel.connect(socketAddress);
        } catch (IOException | UnresolvedAddressException e) {
            e.printStackTrace();
            // Queued as an event job keyed by its type, so it replaces any internet event that is
            // still pending.
            Event eventTurnOff = new Event(Event.TYPE.internet.toString(), Event.VALUE.off.toString());
            postEvent(eventTurnOff);
        }
    }

    /**
     * Looks up an admin by email or phone. A login containing "@" is sent as the email, anything
     * else as the phone, and a null or empty login sends both as null.
     */
    public void findAdmin(String login, final GenericCallback<LoginUser> callback) {
        String email = null;
        String phone = null;
        if (login != null && !login.isEmpty()) {
            if (login.contains("@")) {
                email = login;
            } else {
                phone = login;
            }
        }

        Call<LoginUser> admin = service.findAdmin(email, phone);

        admin.enqueue(new Callback<LoginUser>() {
            @Override
            public void onResponse(Call<LoginUser> call, retrofit2.Response<LoginUser> response) {
                // Only exactly 200 counts as success. Other 2xx codes such as 201 or 204 go to
                // failure with their code, and network errors give failure(null).
                if (response.isSuccessful() && response.code() == 200) {
                    callback.success(response.body());
                } else {
                    callback.failure(response.code());
                }
            }

            @Override
            public void onFailure(Call<LoginUser> call, Throwable t) {
                callback.failure(null);
            }
        });

    }

    /**
     * Authenticates this device for a shop, splitting the login the same way as findAdmin. A null
     * shop sends a null shop id instead of failing.
     */
    public void postAuthenticate(final String device_id, String login, FixedShop shop, String pairing_code, final GenericCallback<Token> callback) {
        String email = null;
        String phone = null;
        if (login != null && !login.isEmpty()) {
            if (login.contains("@")) {
                email = login;
            } else {
                phone = login;
            }
        }

        Call<Token> call = service.postAuth(new AttivitappAuthPost(device_id, email, phone, shop == null ? null : shop.getId(), pairing_code));

        call.enqueue(new Callback<Token>() {
            @Override
            public void onResponse(Call<Token> call, retrofit2.Response<Token> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    callback.success(response.body());
                } else {
                    callback.failure(response.code());
                }
            }

            @Override
            public void onFailure(Call<Token> call, Throwable t) {
                callback.failure(null);
            }
        });

    }

    /**
     * Asks the server to start pairing this device with a shop for the given login. It uses the
     * same email/phone split and the same rule that only 200 counts as success.
     */
    public void requestDevicePairing(final String device_id, final String shop_id, String login, final GenericCallback<DevicePairingRequestResponse> callback) {
        String email = null;
        String phone = null;
        if (login != null && !login.isEmpty()) {
            if (login.contains("@")) {
                email = login;
            } else {
                phone = login;
            }
        }

        Call<DevicePairingRequestResponse> call = service.postDevicePairingRequest(new DevicePairingRequestPost(device_id, shop_id, email, phone));

        call.enqueue(new Callback<DevicePairingRequestResponse>() {
            @Override
            public void onResponse(Call<DevicePairingRequestResponse> call, retrofit2.Response<DevicePairingRequestResponse> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    callback.success(response.body());
                } else {
                    callback.failure(response.code());
                }
            }

            @Override
            public void onFailure(Call<DevicePairingRequestResponse> call, Throwable t) {
                callback.failure(null);
            }
        });

    }

    /**
     * Requests delivery of the shop's pairing code to the login's address. Example: "a@b" is sent
     * as the email, "12345" as the phone.
     */
    public void deliverPairingCode(String shop_id, String login, final GenericCallback<DeliverPairingCodeResponse> callback) {
        String email = null;
        String phone = null;
        if (login != null && !login.isEmpty()) {
            if (login.contains("@")) {
                email = login;
            } else {
                phone = login;
            }
        }

        Call<DeliverPairingCodeResponse> call = service.postDeliverPairingCode(new DeliverPairingCodePost(shop_id, email, phone));

        call.enqueue(new Callback<DeliverPairingCodeResponse>() {
            @Override
            public void onResponse(Call<DeliverPairingCodeResponse> call, retrofit2.Response<DeliverPairingCodeResponse> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    callback.success(response.body());
                } else {
                    callback.failure(response.code());
                }
            }

            @Override
            public void onFailure(Call<DeliverPairingCodeResponse> call, Throwable t) {
                callback.failure(null);
            }
        });

    }

    /**
     * Blocking refresh used to get a token for the realtime channel. It stores the new token pair
     * in CurrentShop and returns the "x-ably-token" claim read from the new access token. It is
     * synchronized on the instance, so two callers of this method cannot refresh at the same time.
     * A refused refresh, or one without tokens, throws IOException.
     */
    public synchronized String refreshTokenAblySync() throws IOException {
        String refresh_token = CurrentShop.getInstance().getRefresh_token();
        retrofit2.Response<RefreshToken> r = service.refreshToken(new RefreshToken(refresh_token, CurrentDevice.getInstance().getDevice_id())).execute();
        RefreshToken refreshToken = r.body();
        if (!r.isSuccessful() || refreshToken == null) {
            throw new IOException("refresh_token failed (code=" + r.code() + ")");
        }
        CurrentShop.getInstance().setAuthenticated(refreshToken.getToken(), refreshToken.getRefresh_token());
        // Decodes the new access token locally only to read the claim, which is returned as a
        // string.
        DecodedJWT jwt = JWT.decode(refreshToken.getToken());
        return jwt.getClaim("x-ably-token").asString();
    }

    /**
     * Asynchronous refresh that only reports the outcome. Unlike the interceptor and the
     * synchronous variant, it does not store the new tokens here and leaves that to the callback.
     */
    public void refreshTokenAbly(final GenericCallback<RefreshToken> callback) {
        Logger.info("refreshTokenAbly");
        String refresh_token = CurrentShop.getInstance().getRefresh_token();
        // A missing or empty refresh token is reported as 401 without any network call.
        if (refresh_token == null || refresh_token.isEmpty()) {
            callback.failure(401);
            return;
        }
        Call<RefreshToken> call = service.refreshToken(new RefreshToken(refresh_token, CurrentDevice.getInstance().getDevice_id()));

        call.enqueue(new Callback<RefreshToken>() {
            @Override
            public void onResponse(Call<RefreshToken> call, retrofit2.Response<RefreshToken> response) {
                // An unsuccessful response or an empty body is reported as a failure with the HTTP code.
                if (response.isSuccessful() && response.body() != null) {
                    callback.success(response.body());
                } else {
                    callback.failure(response.code());
                }
            }

            @Override
            public void onFailure(Call<RefreshToken> call, Throwable t) {
                // Network errors are reported with a null code.
                callback.failure(null);
            }
        });

    }

    /**
     * The raw Retrofit callback is passed through, so the caller handles status codes and bodies
     * itself. The two boolean flags are sent as the same fixed values on every call.
     */
    public void getShop(Callback<CurrentShop> callback) {

        String token = CurrentShop.getInstance().getToken();
        String id = CurrentShop.getInstance().getId();
        String device_id = CurrentDevice.getInstance().getDevice_id();
        Call<CurrentShop> call = service.getShop(token, SID_HEADER + id, id, false, true, device_id);

        call.enqueue(callback);

    }

    /**
     * Queues the receipt as a ReceiptJob and reports success at once with locally computed
     * figures, without waiting for the server. The job data holds the receipt, a retry count
     * starting at 0 and a back-off object.
     */
    public void postReceipts(ReceiptPost receipt, final GenericCallback<ReceiptResponse> callback) {

        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put("receipt", receipt);
        jobDataMap.put("count", 0);
        jobDataMap.put("customBO", new CustomBackOff(3000, 4000));

        // The fixed identity "receipt" in group "checkins" means only one receipt job can be
        // stored at a time.
        JobDetail job = JobBuilder.newJob(ReceiptJob.class)
                        .usingJobData(jobDataMap)
                        .withIdentity("receipt", "checkins")
                        .build();

        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("receipt", "checkins")
                .startNow()
                .withSchedule(SimpleScheduleBuilder.simpleSchedule())
                .build();

        try {
            // The clash is only logged. The scheduleJob call that follows then throws
            // ObjectAlreadyExistsException, a SchedulerException, which lands in the catch and
            // reports failure(null) before any local user state changes.
            if (mScheduler.checkExists(job.getKey())) {
                Logger.info("job.getKey() exists=" + job.getKey());
            }
            mScheduler.scheduleJob(job, trigger);
            // Built from the shop coins before they are updated below, so the response carries the
            // balance from before this receipt.
            ReceiptResponse rr = new ReceiptResponse(CurrentUser.getInstance().getShop_coins(), receipt.getAmount(), receipt.getAddition(), receipt.getMultiplier());
            CurrentUser.getInstance().setReceipts_counter(CurrentUser.getInstance().getReceipts_counter() + 1);
            // Adds ten coins per unit of amount and truncates toward zero. With 100 shop coins and
            // an amount of 2.55 this computes 100 + 25.5 = 125.5 and stores 125.
            CurrentUser.getInstance().setCoins((int) (CurrentUser.getInstance().getShop_coins() + (receipt.getAmount()) * 10.0));
            // Writes the updated user into the local cache right away, before the job has sent
            // anything.
            UserCache.getInstance().upsert(CurrentUser.getInstance());
            callback.success(rr);
        } catch (SchedulerException e) {
            e.printStackTrace();
            callback.failure(null);
        }
    }

    /**
     * Returns the call unexecuted, so the caller decides whether to execute or enqueue it. Unlike
     * postReceipts, it skips the job queue and the local coin update.
     */
    public retrofit2.Call<ReceiptResponse> postReceiptsHttp(ReceiptPost receipt) {
        final String mAccessToken = CurrentShop.getInstance().getToken();
        return service.postReceiptsSync(mAccessToken, SID_HEADER + CurrentShop.getInstance().getId(), receipt);
    }

    /**
     * Immediate variant: sends the receipt now and treats any 2xx as success. It changes no local
     * user state.
     */
    public void postReceiptsHttp(ReceiptPost receipt, final GenericCallback<ReceiptResponse> callback) {

        Call<ReceiptResponse> call = service.postReceiptsSync(CurrentShop.getInstance().getToken(), SID_HEADER + CurrentShop.getInstance().getId(), receipt);

        call.enqueue(new Callback<ReceiptResponse>() {
            @Override
            public void onResponse(Call<ReceiptResponse> call, retrofit2.Response<ReceiptResponse> response) {
                if (response.isSuccessful()) {
                    callback.success(response.body());
                } else {
                    callback.failure(response.code());
                }
            }

            @Override
            public void onFailure(Call<ReceiptResponse> call, Throwable t) {
                // A transport failure first runs the connectivity probe, which may queue an
                // internet-off event, and then the caller gets failure(null).
                RestClient.getInstance().checkInternet();
                callback.failure(null);
            }
        });

    }

    /**
     * Queues a DeletePrizeJob for the current user under the fixed key "prize_delete"/"checkins".
     * Scheduling errors, including a clash with a delete that is still pending, are only printed
     * and the caller is not told.
     */
    public void postDeleteGift() {

        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put("user_id", CurrentUser.getInstance().getId());
        jobDataMap.put("count", 0);
        jobDataMap.put("customBO", new CustomBackOff(3000, 4000));

        JobDetail job = JobBuilder.newJob(DeletePrizeJob.class)
                .usingJobData(jobDataMap)
                .withIdentity("prize_delete", "checkins")
                .build();
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("prize_delete", "checkins")
                .startNow()
                .withSchedule(SimpleScheduleBuilder.simpleSchedule())
                .build();

        try {
            mScheduler.scheduleJob(job, trigger);
        } catch (SchedulerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the shop's products, forwarding all to the server, and caches the list on CurrentShop
     * before handing it to the callback.
     */
    public void getProducts(boolean all, final GenericCallback<List<Product>> callback) {

        Call<List<Product>> call = service.getProducts(CurrentShop.getInstance().getToken(), SID_HEADER + CurrentShop.getInstance().getId(), all);
        call.enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, retrofit2.Response<List<Product>> response) {
                if (response.isSuccessful()) {
                    List<Product> products = response.body();
                    // Replaces the cached list with whatever body arrived.
                    CurrentShop.getInstance().setShop_prizes(products);
                    callback.success(products);
                } else {
                    callback.failure(response.code());
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                RestClient.getInstance().checkInternet();
                callback.failure(null);
            }
        });

    }

    /**
     * Paged user listing. page and perPage go to the server unchanged, and the raw callback
     * receives the response.
     */
    public void getUsersIndex(int page, int perPage, Callback<List<CurrentUser>> callback) {

        Call<List<CurrentUser>> call = service.getUsersIndex(CurrentShop.getInstance().getToken(), SID_HEADER + CurrentShop.getInstance().getId(), page, perPage);
        call.enqueue(callback);

    }


    /**
     * Uses the token passed by the caller rather than the current one, while the sid header still
     * comes from CurrentShop. The call is returned unexecuted.
     */
    public retrofit2.Call<GenericError> deleteGiftHttp(String mAccessToken, String user_id) {
        return service.deleteGiftSync(mAccessToken, SID_HEADER + CurrentShop.getInstance().getId(), user_id);

    }

    /**
     * Builds a Ping snapshot of this device and schedules it as a PingJob. A non-forced call keeps
     * a single recurring job and refreshes its data each time, while a forced call adds a one-off
     * job under newly generated identities.
     */
    public void postPing(boolean force) {

        // Counts as paired only when both this device and the shop's paired device are currently
        // present on the realtime channel. If either is missing, it reports false.
        boolean is_paired = AblyHandler.getInstance().isDevicePresence(CurrentDevice.getInstance().getDevice_id()) && AblyHandler.getInstance().isDevicePresence(CurrentShop.getInstance().getPairedDevice());

        CurrentShop currShop = CurrentShop.getInstance();

        Ping ping = new Ping(CurrentDevice.getInstance(), CurrentDevice.getInstance().getDevice_type(), is_paired, currShop.isTabletAuthenticated());

        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put("ping", ping);
        jobDataMap.put("count", 0);
        jobDataMap.put("customBO", new CustomBackOff(3000, 4000));

        // The recurring ping is durable, so scheduleOrReplace can store it with addJob; a forced
        // one is not, so it is dropped once it has run. The non-forced key "ping"/"ping" never
        // changes, so repeated calls replace the same job instead of stacking new ones.
        JobDetail job = JobBuilder.newJob(PingJob.class)
                .usingJobData(jobDataMap)
                .withIdentity(force ? CurrentDevice.getInstance().generateId() : "ping", "ping")
                .storeDurably(!force)
                .build();

        // A forced ping runs once under a fresh identity; otherwise the "ping" job repeats every 30 minutes.
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(force ? CurrentDevice.getInstance().generateId() : "ping", "ping")
                .startNow()
                .withSchedule(force ? SimpleScheduleBuilder.simpleSchedule() : SimpleScheduleBuilder.simpleSchedule().repeatForever().withIntervalInMinutes(30))
                        .build();

        try {
            // Because the trigger is replaced, the recurring ping restarts its 30-minute cycle
            // from now each time this runs with force false.
            scheduleOrReplace(job, trigger);
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the given ping with a token supplied by the caller; the call is returned unexecuted.
     */
    public retrofit2.Call<GenericError> postPingHttp(String s_token, Ping ping) {
        return service.postPingSync(s_token, SID_HEADER + CurrentShop.getInstance().getId(), ping);
    }

    /**
     * Queues an EventJob named "event" in a group named after the event type, so a newer event of
     * the same type replaces a pending one. Example: sendTurnOff called right after sendTurnOn,
     * before the job runs, leaves only the turn-off event. Unlike the other jobs, the data map
     * holds no retry count.
     */
    public void postEvent(Event event) {

        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put("event", event);
        jobDataMap.put("customBO", new CustomBackOff(3000, 4000));

        JobDetail job = JobBuilder.newJob(EventJob.class)
                .usingJobData(jobDataMap)
                .withIdentity("event", event.getType())
                .storeDurably()
                .build();

        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("event", event.getType())
                .startNow()
                .withSchedule(SimpleScheduleBuilder.simpleSchedule())
                .build();
        try {
            scheduleOrReplace(job, trigger);
        } catch (SchedulerException es) {
            es.printStackTrace();
        }
    }

    // Replaces an already stored job and its trigger, or schedules both if the job is new.
    private void scheduleOrReplace(JobDetail job, Trigger trigger) throws SchedulerException {
        // A key that already exists belongs to a durable job (an event or the recurring ping),
        // which addJob needs because it stores the job without a trigger. Passing true overwrites
        // the stored job and its data map.
        if (mScheduler.checkExists(job.getKey())) {
            mScheduler.addJob(job, true);
            // A durable job can outlive its trigger once that trigger has fired. So the trigger is
            // rescheduled only if it is still stored; otherwise it is scheduled anew against the
            // replaced job.
            if (mScheduler.checkExists(trigger.getKey())) {
                mScheduler.rescheduleJob(trigger.getKey(), trigger);
            } else {
                mScheduler.scheduleJob(trigger.getTriggerBuilder().forJob(job).build());
            }
        } else {
            mScheduler.scheduleJob(job, trigger);
        }
    }

    /**
     * Executes the event request on the calling thread and returns the response whatever its
     * status. Only transport errors throw IOException.
     */
    public retrofit2.Response<GenericError> postEventHttp(String mAccessToken, Event mEvent) throws IOException {
        System.out.println("ECCOMI POSTEVENTHTTP");

        return service.postEventSync(mAccessToken, SID_HEADER + CurrentShop.getInstance().getId(), mEvent).execute();
    }

    /**
     * Free-text user search. Unlike most methods here, every unsuccessful outcome, whether an
     * empty body or an HTTP error, reaches the callback as failure(null) with no status code.
     */
    public void getSearchUser(String query, final GenericCallback<SearchResponse> callback) {

        Callback<SearchResponse> searchCallback = new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, retrofit2.Response<SearchResponse> response) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    callback.success(response.body());
                } else {
                    callback.failure(null);
                }
            }

            @Override
            public void onFailure(Call<SearchResponse> call, Throwable throwable) {
                RestClient.getInstance().checkInternet();
                callback.failure(null);
            }
        };

        Call<SearchResponse> call = service.getSearchUser(CurrentShop.getInstance().getToken(), SID_HEADER + CurrentShop.getInstance().getId(), query);
        call.enqueue(searchCallback);
    }

    /**
     * Lookup with no result returned. The response is ignored here, and a transport failure only
     * runs the connectivity probe. The flag and the device id are forwarded to the server
     * unchanged.
     */
    public void getSearchUserByPhone(String phone, boolean response_in_http) {

        Callback<CurrentUser> callback = new Callback<CurrentUser>() {
            @Override
            public void onResponse(Call<CurrentUser> call, retrofit2.Response<CurrentUser> response) {
            }

            @Override
            public void onFailure(Call<CurrentUser> call, Throwable throwable) {
                RestClient.getInstance().checkInternet();
            }
        };
        Call<CurrentUser> call = service.getSearchUserByPhone(CurrentShop.getInstance().getToken(), SID_HEADER + CurrentShop.getInstance().getId(), phone, response_in_http, CurrentDevice.getInstance().getDevice_id());
        call.enqueue(callback);
    }

    /**
     * Same as the phone lookup, but by email.
     */
    public void getSearchUserByEmail(String email, boolean response_in_http) {

        Callback<CurrentUser> callback = new Callback<CurrentUser>() {
            @Override
            public void onResponse(Call<CurrentUser> call, retrofit2.Response<CurrentUser> response) {
            }

            @Override
            public void onFailure(Call<CurrentUser> call, Throwable throwable) {
                RestClient.getInstance().checkInternet();
            }
        };
        Call<CurrentUser> call = service.getSearchUserByEmail(CurrentShop.getInstance().getToken(), SID_HEADER + CurrentShop.getInstance().getId(), email, response_in_http, CurrentDevice.getInstance().getDevice_id());
        call.enqueue(callback);
    }

    /**
     * Any null argument falls back to the current device's id, type or app version, so callers
     * pass only what differs. The call is returned unexecuted.
     */
    public Call<UpdateResponse> checkUpdatesHttp(String device_id, String device_type, String current_version) throws IOException {
        if (device_id == null) {
            device_id = CurrentDevice.getInstance().getDevice_id();
        }
        if (device_type == null) {
            device_type = CurrentDevice.getInstance().getDevice_type();
        }
        if (current_version == null) {
            current_version = CurrentDevice.getInstance().getApp_version();
        }
        return service.getUpdatesSync(device_id, device_type, current_version);
    }

    /**
     * Same defaults as checkUpdatesHttp; the extra true argument is sent with every internal
     * update check.
     */
    public Call<InternalUpdateResponse> checkInternalUpdatesHttp(String device_id, String device_type, String current_version) throws IOException {
        if (device_id == null) {
            device_id = CurrentDevice.getInstance().getDevice_id();
        }
        if (device_type == null) {
            device_type = CurrentDevice.getInstance().getDevice_type();
        }
        if (current_version == null) {
            current_version = CurrentDevice.getInstance().getApp_version();
        }
        return service.getInternalUpdatesSync(device_id, device_type, current_version, true);
    }

    /**
     * Queues a turn/on event through the event job, keyed by type like every event.
     */
    public void sendTurnOn(String token) {
        Event eventTurnOn = new Event(Event.TYPE.turn.toString(), Event.VALUE.on.toString());
        System.out.println("Sending \"turn on\" event");
        postEvent(eventTurnOn);
    }

    /**
     * Queues a turn/off event under the same key as turn/on, so it replaces a pending turn/on.
     */
    public void sendTurnOff(String token) {
        Event eventTurnOff = new Event(Event.TYPE.turn.toString(), Event.VALUE.off.toString());
        System.out.println("Sending \"turn off\" event");
        postEvent(eventTurnOff);
    }

    /**
     * Fetches subscription products, logs each one's name and id, caches the list on CurrentShop
     * and passes it on.
     */
    public void getSubscriptionProducts(final GenericCallback<List<SubscriptionProduct>> callback) {

        Call<List<SubscriptionProduct>> call = service.getSubscriptionProducts(CurrentShop.getInstance().getToken(), SID_HEADER + CurrentShop.getInstance().getId());
        call.enqueue(new Callback<List<SubscriptionProduct>>() {
            @Override
            public void onResponse(Call<List<SubscriptionProduct>> call, retrofit2.Response<List<SubscriptionProduct>> response) {
                if (response.isSuccessful()) {
                    List<SubscriptionProduct> products = response.body();
                    // An empty list logs nothing and still replaces the cached list.
                    for (SubscriptionProduct product : products) {
                        Logger.info(product.getName().toString());
                        Logger.info(product.getId());
                    }
                    CurrentShop.getInstance().setSubscription_products(products);
                    callback.success(products);
                } else {
                    Logger.info("response=" + response);
                    callback.failure(response.code());
                }
            }

            @Override
            public void onFailure(Call<List<SubscriptionProduct>> call, Throwable t) {
                Logger.info("Throwable=" + t);
                callback.failure(null);
            }
        });

    }

    /**
     * Sends a wallet operation immediately. Any 2xx counts as success, and a transport failure
     * also runs the connectivity probe.
     */
    public void postWallet(WalletPost walletPost, final GenericCallback<WalletUser> callback) {

        Call<WalletUser> call = service.postWallet(CurrentShop.getInstance().getToken(), SID_HEADER + CurrentShop.getInstance().getId(), walletPost);

        call.enqueue(new Callback<WalletUser>() {
            @Override
            public void onResponse(Call<WalletUser> call, retrofit2.Response<WalletUser> response) {
                if (response.isSuccessful()) {
                    callback.success(response.body());
                } else {
                    callback.failure(response.code());
                }
            }

            @Override
            public void onFailure(Call<WalletUser> call, Throwable t) {
                RestClient.getInstance().checkInternet();
                callback.failure(null);
            }
        });
    }

    /**
     * Queues a SubscriptionJob and reports success with a null body as soon as scheduling
     * succeeds, before the job has run, or failure(null) when it cannot be scheduled.
     */
    public void postSubscription(SubscriptionProductPost sprod, final GenericCallback<GenericError> callback) {

        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put("subscription", sprod);
        jobDataMap.put("count", 0);
        jobDataMap.put("customBO", new CustomBackOff(3000, 4000));

        // The job key is fixed at "subscription"/"subscription", while the trigger name gets a
        // random suffix, so only the job key can clash with a subscription that is still pending.
        JobDetail job = JobBuilder.newJob(SubscriptionJob.class)
                .usingJobData(jobDataMap)
                .withIdentity("subscription", "subscription")
                .build();

        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("subscription" + Math.random(), "subscription")
                .startNow()
                .withSchedule(SimpleScheduleBuilder.simpleSchedule())
                .build();

        try {
            mScheduler.scheduleJob(job, trigger);
            callback.success(null);
        } catch (SchedulerException e) {
            e.printStackTrace();
            callback.failure(null);
        }

    }


    /**
     * Returns the subscription request unexecuted, using the caller's token.
     */
    public Call<GenericError> postSubscriptionHttp(String access_token, SubscriptionProductPost mSprod) {
        return service.postSubscriptionSync(access_token, SID_HEADER + CurrentShop.getInstance().getId(), mSprod);
    }

    /**
     * Sends a wallet gift card immediately, with the same success and failure mapping as
     * postWallet.
     */
    public void postWalletGiftcard(final WalletGiftcardPost walletGiftcardPost, final GenericCallback<GenericError> callback) {

        Call<GenericError> call = service.postWalletGiftcard(CurrentShop.getInstance().getToken(), SID_HEADER + CurrentShop.getInstance().getId(), walletGiftcardPost);

        call.enqueue(new Callback<GenericError>() {
            @Override
            public void onResponse(Call<GenericError> call, retrofit2.Response<GenericError> response) {
                if (response.isSuccessful()) {
                    callback.success(response.body());
                } else {
                    callback.failure(response.code());
                }
            }

            @Override
            public void onFailure(Call<GenericError> call, Throwable t) {
                RestClient.getInstance().checkInternet();
                callback.failure(null);
            }
        });
    }
}
