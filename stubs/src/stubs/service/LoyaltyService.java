/*
 * Stand-in for the loyalty REST service (not available here), with the realtime hub it pushes
 * through. It loads one JSON file (stubs/data/loyalty-data.json by default, setting
 * "service.data") into memory and answers the paths the desktop client calls, computing every
 * answer from that data and from what the client sent. Settings: "service.port" (5000),
 * "hub.port" (5001), "token.lifetime" in seconds (3600), "service.secret" (the tokens' key). Pairing codes have no mail or SMS here:
 * they are printed on this console.
 */
package stubs.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.hub.Hub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class LoyaltyService {
    private static final String PARTNER = "/api/partner/v1";
    private static final long CODE_LIFETIME_MILLIS = 10 * 60 * 1000L;
    private static final int MAX_CODE_TRIES = 5;

    private final JsonObject data;
    private final String base;
    private final long tokenSeconds;
    private final Hub hub;
    private final HttpServer server;
    /** Tokens are signed with a setting ("service.secret"), so they outlive a restart of this service. */
    private final Algorithm algorithm = Algorithm.HMAC256(System.getProperty("service.secret", "lorrerio-stand-in"));
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tabletTokens = ConcurrentHashMap.newKeySet();
    /** shop + login to {code, issued at, tries} */
    private final Map<String, long[]> codes = new ConcurrentHashMap<>();
    private final Set<String> receiptsSeen = ConcurrentHashMap.newKeySet();
    /** user id to the prize he redeemed last */
    private final Map<String, JsonObject> lastPrizes = new ConcurrentHashMap<>();

    public LoyaltyService(JsonObject data, int port, int hubPort, long tokenSeconds) throws IOException {
        this.data = data;
        this.tokenSeconds = tokenSeconds;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.base = "http://localhost:" + server.getAddress().getPort();
        prepare();
        this.hub = new Hub(hubPort, token -> tabletTokens.contains(token) || claims(token, "ably") != null);
        hub.setObserver(this::observe);
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, error("Internal error"));
            }
        });
        server.start();
        System.out.println("[service] listening on " + base);
    }

    public static void main(String[] args) throws IOException {
        String path = System.getProperty("service.data", "stubs/data/loyalty-data.json");
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get(path))).getAsJsonObject();
        new LoyaltyService(data, Integer.getInteger("service.port", 5000), Integer.getInteger("hub.port", 5001),
                Long.getLong("token.lifetime", 3600));
    }

    /** Makes image addresses absolute, dates the birthdays marked as today, admits the tablets. */
    private void prepare() {
        String today = LocalDate.now().toString().substring(4);
        for (JsonElement shopElement : data.getAsJsonArray("shops")) {
            JsonObject shop = shopElement.getAsJsonObject();
            tabletTokens.add(shop.get("tablet_token").getAsString());
            shop.add("devices", new JsonArray());
            JsonObject images = shop.getAsJsonObject("images");
            images.addProperty("avatar", base + images.get("avatar").getAsString());
            JsonArray covers = new JsonArray();
            for (JsonElement cover : images.getAsJsonArray("cover")) {
                covers.add(base + cover.getAsString());
            }
            images.add("cover", covers);
            for (JsonElement product : shop.getAsJsonArray("subscription_products")) {
                JsonObject p = product.getAsJsonObject();
                p.addProperty("image_url", base + p.get("image_url").getAsString());
            }
            for (JsonElement userElement : shop.getAsJsonArray("users")) {
                JsonObject user = userElement.getAsJsonObject();
                user.addProperty("avatar_url", base + "/avatars/" + user.get("id").getAsString() + ".png");
                if (user.has("birthday_is_today")) {
                    user.addProperty("birthday", user.get("birth_year").getAsString() + today + "T10:00:00.000Z");
                }
            }
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange);
        System.out.println("[service] " + method + " " + exchange.getRequestURI());
        if (path.startsWith("/avatars/") || path.startsWith("/images/")) {
            replyBytes(exchange, "image/png", png(path));
            return;
        }
        if (path.startsWith("/files/")) {
            replyBytes(exchange, "application/java-archive", updateFile());
            return;
        }
        if (path.equals(PARTNER + "/users/find")) {
            findAdmin(exchange, query);
            return;
        }
        if (path.equals(PARTNER + "/device-pairing-requests")) {
            pairingRequest(exchange, body(exchange));
            return;
        }
        if (path.equals(PARTNER + "/device-pairing-requests/deliver-code")) {
            deliverCode(exchange, body(exchange));
            return;
        }
        if (path.equals("/auth/attivitapp_sign_in")) {
            signIn(exchange, body(exchange));
            return;
        }
        if (path.equals("/auth/refresh_token")) {
            refresh(exchange, body(exchange));
            return;
        }
        if (path.equals(PARTNER + "/updates")) {
            updates(exchange, query);
            return;
        }
        if (path.equals(PARTNER + "/internal_updates")) {
            internalUpdates(exchange);
            return;
        }
        JsonObject shop = authorize(exchange);
        if (shop == null) {
            return;
        }
        if (path.matches(PARTNER + "/shops/[^/]+/?")) {
            boolean own = path.replaceAll(PARTNER + "/shops/([^/]+)/?", "$1").equals(shop.get("id").getAsString());
            reply(exchange, own ? 200 : 404, own ? shopBody(shop) : error("Not found"));
        } else if (path.equals(PARTNER + "/products")) {
            products(exchange, shop, "true".equals(query.get("all")));
        } else if (path.equals("/api/partner/v2/subscription_products") && method.equals("GET")) {
            reply(exchange, 200, shop.getAsJsonArray("subscription_products"));
        } else if (path.equals(PARTNER + "/users/attivitapp")) {
            usersPage(exchange, shop, Integer.parseInt(query.getOrDefault("page", "0")), Integer.parseInt(query.getOrDefault("per_page", "200")));
        } else if (path.equals(PARTNER + "/receipts")) {
            receipt(exchange, shop, body(exchange));
        } else if (path.startsWith(PARTNER + "/prizes/") && method.equals("DELETE")) {
            deletePrize(exchange, shop, path.substring((PARTNER + "/prizes/").length()));
        } else if (path.equals(PARTNER + "/devices") || path.equals(PARTNER + "/events")) {
            System.out.println("[service] " + (path.endsWith("devices") ? "ping " : "event ") + body(exchange));
            reply(exchange, 200, error(null));
        } else if (path.equals("/api/partner/v2/users/search")) {
            search(exchange, shop, query.getOrDefault("q", ""));
        } else if (path.equals(PARTNER + "/search/user")) {
            searchAndPublish(exchange, shop, query);
        } else if (path.equals(PARTNER + "/wallet")) {
            wallet(exchange, shop, body(exchange));
        } else if (path.equals(PARTNER + "/subscription_products") && method.equals("POST")) {
            subscribe(exchange, shop, body(exchange));
        } else {
            reply(exchange, 404, error("Not found"));
        }
    }

    private void findAdmin(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject admin = admin(query.get("email"), query.get("phone"));
        if (admin == null) {
            reply(exchange, 404, error("User not found"));
            return;
        }
        JsonObject body = admin.deepCopy();
        JsonArray shops = new JsonArray();
        for (JsonElement id : admin.getAsJsonArray("shops")) {
            JsonObject shop = shop(id.getAsString());
            JsonObject card = new JsonObject();
            card.add("id", shop.get("id"));
            card.add("name", shop.get("name"));
            card.add("address", shop.get("address"));
            card.add("images", shop.get("images"));
            shops.add(card);
        }
        body.add("shops", shops);
        reply(exchange, 200, body);
    }

    private void pairingRequest(HttpExchange exchange, JsonObject request) throws IOException {
        JsonObject shop = ownedShop(request);
        if (shop == null || !request.has("device_id")) {
            reply(exchange, 404, error("Shop not found"));
            return;
        }
        shop.addProperty("pending_device", request.get("device_id").getAsString());
        JsonObject body = new JsonObject();
        body.addProperty("requested", true);
        reply(exchange, 200, body);
    }

    private void deliverCode(HttpExchange exchange, JsonObject request) throws IOException {
        JsonObject shop = ownedShop(request);
        if (shop == null) {
            reply(exchange, 404, error("Shop not found"));
            return;
        }
        int code = 100000 + random.nextInt(900000);
        codes.put(codeKey(request), new long[]{code, System.currentTimeMillis(), 0});
        System.out.println("[service] pairing code for " + shop.get("name").getAsString() + ": " + code);
        JsonObject body = new JsonObject();
        JsonArray channels = new JsonArray();
        channels.add("email");
        channels.add("sms");
        body.add("channels", channels);
        reply(exchange, 200, body);
    }

    private void signIn(HttpExchange exchange, JsonObject request) throws IOException {
        String given = string(request, "pairing_code");
        if (given == null || !given.matches("[0-9]{6}")) {
            reply(exchange, 412, error("Malformed code"));
            return;
        }
        JsonObject shop = ownedShop(request);
        long[] code = codes.get(codeKey(request));
        if (shop == null || code == null || System.currentTimeMillis() - code[1] > CODE_LIFETIME_MILLIS) {
            reply(exchange, 401, error("Code expired"));
            return;
        }
        if (code[2] >= MAX_CODE_TRIES) {
            reply(exchange, 429, error("Too many attempts"));
            return;
        }
        if (code[0] != Long.parseLong(given)) {
            code[2]++;
            reply(exchange, 401, error("Wrong code"));
            return;
        }
        codes.remove(codeKey(request));
        String device = request.get("device_id").getAsString();
        pair(shop, device);
        JsonObject token = tokens(shop.get("id").getAsString(), device);
        token.add("shop", shopBody(shop));
        reply(exchange, 200, token);
    }

    private void refresh(HttpExchange exchange, JsonObject request) throws IOException {
        DecodedJWT refresh = claims(String.valueOf(string(request, "refresh_token")), "refresh");
        if (refresh == null || shop(refresh.getClaim("shop_id").asString()) == null) {
            reply(exchange, 401, error("Invalid refresh token"));
            return;
        }
        reply(exchange, 200, tokens(refresh.getClaim("shop_id").asString(), refresh.getClaim("device_id").asString()));
    }

    /** An access token (with the hub's token inside) and a refresh token for that device of that shop. */
    private JsonObject tokens(String shopId, String device) {
        JsonObject body = new JsonObject();
        body.addProperty("token", JWT.create().withClaim("shop_id", shopId).withClaim("device_id", device)
                .withClaim("x-ably-token", token(shopId, device, "ably"))
                .withExpiresAt(Date.from(Instant.now().plusSeconds(tokenSeconds))).sign(algorithm));
        body.addProperty("refresh_token", token(shopId, device, "refresh"));
        return body;
    }

    private String token(String shopId, String device, String kind) {
        return JWT.create().withClaim("shop_id", shopId).withClaim("device_id", device).withClaim("kind", kind)
                .withJWTId(UUID.randomUUID().toString()).sign(algorithm);
    }

    /** The claims of a token of that kind signed here, or null. */
    private DecodedJWT claims(String token, String kind) {
        try {
            return JWT.require(algorithm).withClaim("kind", kind).build().verify(token);
        } catch (JWTVerificationException e) {
            return null;
        }
    }

    /** Checks the bearer token; answers 401 itself and returns null when it does not pass. */
    private JsonObject authorize(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? "" : header.replaceFirst("^Bearer:?", "").trim();
        try {
            DecodedJWT jwt = JWT.require(algorithm).build().verify(token);
            JsonObject shop = shop(jwt.getClaim("shop_id").asString());
            if (shop != null) {
                // a device holding a valid token of the shop is its paired device, also after a restart
                String device = jwt.getClaim("device_id").asString();
                if (!shop.getAsJsonArray("devices").toString().contains("\"" + device + "\"")) {
                    pair(shop, device);
                }
                return shop;
            }
        } catch (TokenExpiredException e) {
            reply(exchange, 401, error("TokenExpiredError"));
            return null;
        } catch (JWTVerificationException e) {
            // answered below
        }
        reply(exchange, 401, error("InvalidTokenError"));
        return null;
    }

    private void products(HttpExchange exchange, JsonObject shop, boolean all) throws IOException {
        JsonArray products = new JsonArray();
        for (JsonElement product : shop.getAsJsonArray("products")) {
            if (all || product.getAsJsonObject().get("visible").getAsBoolean()) {
                products.add(product);
            }
        }
        reply(exchange, 200, products);
    }

    private void usersPage(HttpExchange exchange, JsonObject shop, int page, int perPage) throws IOException {
        JsonArray users = shop.getAsJsonArray("users");
        JsonArray body = new JsonArray();
        for (int i = page * perPage; i < Math.min(users.size(), (page + 1) * perPage); i++) {
            body.add(users.get(i));
        }
        reply(exchange, 200, body);
    }

    private void receipt(HttpExchange exchange, JsonObject shop, JsonObject receipt) throws IOException {
        JsonObject user = user(shop, string(receipt, "user_id"));
        if (user == null) {
            reply(exchange, 404, error("User not found"));
            return;
        }
        if (!receiptsSeen.add(user.get("id").getAsString() + "|" + string(receipt, "generated_at"))) {
            reply(exchange, 409, error("Duplicate receipt"));
            return;
        }
        double amount = receipt.get("amount").getAsDouble();
        int coins = (int) (amount * 10);
        int extra = 0;
        if (receipt.has("multiplier")) {
            extra = (int) (coins * receipt.get("multiplier").getAsDouble()) - coins;
        } else if (receipt.has("addition")) {
            extra = receipt.get("addition").getAsInt();
        }
        user.addProperty("coins", user.get("coins").getAsInt() + coins + extra);
        user.addProperty("unipoint", user.get("coins").getAsInt());
        user.addProperty("receipts_counter", user.get("receipts_counter").getAsInt() + 1);
        String now = now();
        user.addProperty("last_receipt_at", now);
        if (receipt.has("wallet_amount") && user.has("wallet")) {
            JsonObject wallet = user.getAsJsonObject("wallet");
            wallet.addProperty("current_balance", wallet.get("current_balance").getAsDouble() - receipt.get("wallet_amount").getAsDouble());
        }
        if (receipt.has("subscription_id")) {
            for (JsonElement owned : subscriptions(user)) {
                if (owned.getAsJsonObject().get("subscription_id").getAsString().equals(receipt.get("subscription_id").getAsString())) {
                    owned.getAsJsonObject().addProperty("quantity_get", owned.getAsJsonObject().get("quantity_get").getAsInt() + 1);
                    break;
                }
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("user_coins", user.get("coins").getAsInt());
        body.addProperty("receipt_coins", coins + extra);
        body.addProperty("receipt_amount", amount);
        body.add("multiplier", receipt.get("multiplier"));
        body.add("addition", receipt.get("addition"));
        body.add("wallet_amount", receipt.get("wallet_amount"));
        body.add("subscription_id", receipt.get("subscription_id"));
        body.add("generated_at", receipt.get("generated_at"));
        body.addProperty("last_receipt_at", now);
        System.out.println("[service] receipt " + amount + " for " + user.get("first_name").getAsString() + ": +" + (coins + extra) + " coins, now " + user.get("coins").getAsInt());
        reply(exchange, 200, body);
    }

    /** Cancels that customer's last prize and gives its coins back. */
    private void deletePrize(HttpExchange exchange, JsonObject shop, String userId) throws IOException {
        JsonObject user = user(shop, userId);
        JsonObject prize = lastPrizes.remove(userId);
        if (user == null || prize == null) {
            reply(exchange, 404, error("No prize to cancel"));
            return;
        }
        user.addProperty("coins", user.get("coins").getAsInt() + prize.get("prize_coins").getAsInt());
        user.addProperty("prizes_counter", user.get("prizes_counter").getAsInt() - 1);
        System.out.println("[service] prize " + prize.get("product_id").getAsString() + " cancelled for " + user.get("first_name").getAsString() + ", coins back to " + user.get("coins").getAsInt());
        reply(exchange, 200, error(null));
    }

    /** A prize redeemed on the tablet is recorded here, as the tablet's redemption reaches the service. */
    private void observe(String channel, String data) {
        JsonObject shop = shop(channel);
        JsonObject message;
        try {
            message = JsonParser.parseString(data).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        if (shop != null && message.has("product_id") && message.has("user_id") && message.has("prize_coins")) {
            JsonObject user = user(shop, message.get("user_id").getAsString());
            if (user != null) {
                user.addProperty("coins", user.get("coins").getAsInt() - message.get("prize_coins").getAsInt());
                user.addProperty("prizes_counter", user.get("prizes_counter").getAsInt() + 1);
                user.addProperty("last_prize_at", now());
                lastPrizes.put(user.get("id").getAsString(), message);
            }
        }
    }

    private void search(HttpExchange exchange, JsonObject shop, String text) throws IOException {
        JsonArray users = new JsonArray();
        String q = text.toLowerCase();
        for (JsonElement element : shop.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            String haystack = (string(user, "first_name") + " " + string(user, "last_name") + " " + string(user, "email") + " " + string(user, "phone")).toLowerCase();
            if (!haystack.contains(q)) {
                continue;
            }
            JsonObject inner = new JsonObject();
            inner.add("id", user.get("id"));
            JsonObject name = new JsonObject();
            name.add("first", user.get("first_name"));
            name.add("last", user.get("last_name"));
            inner.add("name", name);
            inner.add("email", user.get("email"));
            inner.add("phone", user.get("phone"));
            inner.add("avatar_url", user.get("avatar_url"));
            JsonObject found = new JsonObject();
            found.add("user", inner);
            found.add("last_checkin_at", user.get("last_receipt_at"));
            found.addProperty("coins", user.get("coins").getAsString());
            found.add("receipts_counter", user.get("receipts_counter"));
            found.add("prizes_counter", user.get("prizes_counter"));
            users.add(found);
        }
        JsonObject body = new JsonObject();
        body.add("users", users);
        reply(exchange, 200, body);
    }

    /** Publishes the full customer on the shop channel to the device that asked. */
    private void searchAndPublish(HttpExchange exchange, JsonObject shop, Map<String, String> query) throws IOException {
        JsonObject found = null;
        for (JsonElement element : shop.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if ((query.get("email") != null && query.get("email").equals(string(user, "email")))
                    || (query.get("phone") != null && query.get("phone").equals(string(user, "phone")))) {
                found = user.deepCopy();
            }
        }
        if (found == null) {
            found = new JsonObject();
            found.addProperty("id", "404");
            found.addProperty("first_name", "404");
            found.addProperty("last_name", "");
            found.addProperty("unipoint", 0);
        }
        found.addProperty("recipient_id", query.get("sender_id"));
        hub.publish(shop.get("id").getAsString(), "data", found.toString());
        reply(exchange, 200, "false".equals(query.get("response_in_http")) ? new JsonObject() : found);
    }

    private void wallet(HttpExchange exchange, JsonObject shop, JsonObject request) throws IOException {
        JsonObject user = user(shop, string(request, "user_id"));
        if (user == null || !request.has("amount")) {
            reply(exchange, 404, error("User not found"));
            return;
        }
        if (!user.has("wallet")) {
            JsonObject wallet = new JsonObject();
            wallet.addProperty("current_balance", 0.0);
            wallet.addProperty("expire_at", LocalDate.now().plusYears(1) + "T00:00:00.000Z");
            user.add("wallet", wallet);
        }
        JsonObject wallet = user.getAsJsonObject("wallet");
        wallet.addProperty("current_balance", wallet.get("current_balance").getAsDouble() + request.get("amount").getAsDouble());
        System.out.println("[service] wallet of " + user.get("first_name").getAsString() + " now " + wallet.get("current_balance").getAsDouble());
        reply(exchange, 200, wallet);
    }

    private void subscribe(HttpExchange exchange, JsonObject shop, JsonObject request) throws IOException {
        JsonObject user = user(shop, string(request, "user_id"));
        String id = string(request, "subscription_id");
        boolean offered = false;
        for (JsonElement product : shop.getAsJsonArray("subscription_products")) {
            offered |= product.getAsJsonObject().get("_id").getAsString().equals(id);
        }
        if (user == null || !offered) {
            reply(exchange, 404, error("Not found"));
            return;
        }
        JsonObject owned = new JsonObject();
        owned.addProperty("subscription_id", id);
        owned.addProperty("quantity_get", 0);
        if (!user.has("subscription_products")) {
            user.add("subscription_products", new JsonArray());
        }
        user.getAsJsonArray("subscription_products").add(owned);
        System.out.println("[service] subscription " + id + " given to " + user.get("first_name").getAsString());
        reply(exchange, 200, error(null));
    }

    private void updates(HttpExchange exchange, Map<String, String> query) throws IOException {
        String version = data.getAsJsonObject("update").get("version_name").getAsString();
        JsonObject body = new JsonObject();
        boolean newer = newer(version, query.getOrDefault("current_version", ""));
        body.addProperty("new_version_avaiable", newer);
        if (newer) {
            body.addProperty("version_name", version);
            body.addProperty("file_url", base + "/files/lorrerio-attivitapp-desktop-" + version + ".jar");
            body.addProperty("md5", md5(updateFile()));
        }
        reply(exchange, 200, body);
    }

    private void internalUpdates(HttpExchange exchange) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("new_version_avaiable", false);
        if (data.has("tablet_update")) {
            JsonObject tablet = new JsonObject();
            tablet.addProperty("new_version_avaiable", true);
            tablet.add("latestversion", data.getAsJsonObject("tablet_update").get("latestversion"));
            body.add("paired_device", tablet);
        }
        reply(exchange, 200, body);
    }

    /** The update file's bytes: the desktop program's new version, as this stand-in has it. */
    private byte[] updateFile() {
        return ("lorrerio-attivitapp-desktop " + data.getAsJsonObject("update").get("version_name").getAsString())
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Pairs the device with the shop's tablet; the shop's devices then name both. */
    private void pair(JsonObject shop, String device) {
        String tablet = shop.get("tablet_device_id").getAsString();
        JsonArray devices = new JsonArray();
        devices.add(device(device, tablet));
        devices.add(device(tablet, device));
        shop.add("devices", devices);
        shop.remove("pending_device");
    }

    private static JsonObject device(String id, String paired) {
        JsonObject device = new JsonObject();
        device.addProperty("device_id", id);
        device.addProperty("paired_device", paired);
        return device;
    }

    private JsonObject shopBody(JsonObject shop) {
        JsonObject body = shop.deepCopy();
        for (String internal : new String[]{"users", "products", "subscription_products", "tablet_token", "tablet_device_id", "pending_device"}) {
            body.remove(internal);
        }
        return body;
    }

    private JsonObject admin(String email, String phone) {
        for (JsonElement element : data.getAsJsonArray("admins")) {
            JsonObject admin = element.getAsJsonObject();
            if ((email != null && email.equalsIgnoreCase(admin.get("email").getAsString()))
                    || (phone != null && phone.equals(admin.get("phone").getAsString()))) {
                return admin;
            }
        }
        return null;
    }

    /** The shop named in the request, when the login in it is the shop's admin. */
    private JsonObject ownedShop(JsonObject request) {
        JsonObject admin = admin(string(request, "email"), string(request, "phone"));
        String shopId = string(request, "shop_id");
        if (admin == null || shopId == null) {
            return null;
        }
        for (JsonElement id : admin.getAsJsonArray("shops")) {
            if (id.getAsString().equals(shopId)) {
                return shop(shopId);
            }
        }
        return null;
    }

    private JsonObject shop(String id) {
        for (JsonElement element : data.getAsJsonArray("shops")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject user(JsonObject shop, String id) {
        for (JsonElement element : shop.getAsJsonArray("users")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray subscriptions(JsonObject user) {
        return user.has("subscription_products") ? user.getAsJsonArray("subscription_products") : new JsonArray();
    }

    private static String codeKey(JsonObject request) {
        return string(request, "shop_id") + "|" + (string(request, "email") != null ? string(request, "email").toLowerCase() : string(request, "phone"));
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static JsonObject error(String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("error", msg != null);
        if (msg != null) {
            body.addProperty("msg", msg);
        }
        return body;
    }

    /** Compares dotted versions part by part: 3.0.10 is newer than 3.0.9. */
    static boolean newer(String offered, String current) {
        String[] a = offered.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < a.length; i++) {
            int x = Integer.parseInt(a[i]);
            int y = i < b.length && b[i].matches("[0-9]+") ? Integer.parseInt(b[i]) : -1;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 64 x 64 picture in one colour drawn from the path, so each avatar and cover differs. */
    static byte[] png(String path) {
        int rgb = path.hashCode() & 0xffffff | 0x404040;
        byte[] raw = new byte[64 * (1 + 64 * 3)];
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int at = y * (1 + 64 * 3) + 1 + x * 3;
                raw[at] = (byte) (rgb >> 16);
                raw[at + 1] = (byte) (rgb >> 8);
                raw[at + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        int length = content.length;
        out.writeBytes(new byte[]{(byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length});
        out.writeBytes(typeBytes);
        out.writeBytes(content);
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private static void reply(HttpExchange exchange, int status, JsonElement body) throws IOException {
        replyBytes(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void replyBytes(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        replyBytes(exchange, 200, type, bytes);
    }

    private static void replyBytes(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
