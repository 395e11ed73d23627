/*
 * One test for each job the program offers, run in order against one running program, as a shop
 * would use it: paired first, then driven by the tablet, the till and the cashier.
 */
package com.lorrerio.attivitapp_desktop.e2e;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorrerio.attivitapp_desktop.LorrerioApplication;
import com.lorrerio.attivitapp_desktop.LorrerioParams;
import com.lorrerio.attivitapp_desktop.cache.UserCache;
import com.lorrerio.attivitapp_desktop.comunications.AblyHandler;
import com.lorrerio.attivitapp_desktop.comunications.LoginHandler;
import com.lorrerio.attivitapp_desktop.model.CurrentDevice;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.Event;
import com.lorrerio.attivitapp_desktop.model.GenericCallback;
import com.lorrerio.attivitapp_desktop.model.Product;
import com.lorrerio.attivitapp_desktop.model.Token;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.lorrerio.attivitapp_desktop.e2e.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests run by their Order value, not by the job number in their names, and all share one running
 * program, so each leaves state the next relies on: pairing comes first, and token renewal comes
 * last because it ends back at onboarding.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    /**
     * GIULIA leaves off its closing brace so a test can append fields such as interaction_id or a
     * wallet before closing it, and every use adds the brace; she has 120 coins and a wallet of
     * 20.0.
     */
    private static final String GIULIA = "{\"id\":\"usr-1\",\"first_name\":\"Giulia\",\"last_name\":\"Bianchi\",\"email\":\"giulia@example.com\",\"pass\":\"PASS-0001\",\"coins\":120,\"receipts_counter\":12,\"prizes_counter\":1,\"unipoint\":120,\"status\":\"following\",\"avatar_url\":\"http://localhost:5000/avatars/usr-1.png\",\"privacy\":{\"newsletter\":true,\"marketing\":true,\"promos\":true,\"phone\":true},\"wallet\":{\"current_balance\":20.0,\"expire_at\":\"2027-12-31T00:00:00.000Z\"}";
    /**
     * LUCA holds one subscription, sub-1 with quantity_get 3, which his customer window shows as 7
     * remaining.
     */
    private static final String LUCA = "{\"id\":\"usr-2\",\"first_name\":\"Luca\",\"last_name\":\"Verdi\",\"email\":\"luca@example.com\",\"pass\":\"PASS-0002\",\"coins\":60,\"receipts_counter\":6,\"prizes_counter\":0,\"unipoint\":60,\"status\":\"new\",\"avatar_url\":\"http://localhost:5000/avatars/usr-2.png\",\"privacy\":{\"newsletter\":true,\"marketing\":false,\"promos\":true,\"phone\":true},\"subscription_products\":[{\"subscription_id\":\"sub-1\",\"quantity_get\":3}]}";
    /**
     * SARA holds two subscriptions, so her window shows a count of 2 and opens a list of rows
     * instead of a single use button.
     */
    private static final String SARA = "{\"id\":\"usr-3\",\"first_name\":\"Sara\",\"last_name\":\"Neri\",\"email\":\"sara@example.com\",\"pass\":\"PASS-0003\",\"coins\":90,\"receipts_counter\":9,\"prizes_counter\":2,\"unipoint\":90,\"status\":\"following\",\"avatar_url\":\"http://localhost:5000/avatars/usr-3.png\",\"privacy\":{\"newsletter\":true,\"marketing\":true,\"promos\":true,\"phone\":true},\"subscription_products\":[{\"subscription_id\":\"sub-1\",\"quantity_get\":1},{\"subscription_id\":\"sub-2\",\"quantity_get\":4}]}";
    /**
     * PAOLO has 950 coins, a tag and all four consent flags true; tests rewrite his privacy object
     * or last name by plain string replace, so those substrings must stay exactly as written.
     */
    private static final String PAOLO = "{\"id\":\"usr-4\",\"first_name\":\"Paolo\",\"last_name\":\"Gialli\",\"email\":\"paolo@example.com\",\"pass\":\"PASS-0004\",\"coins\":950,\"receipts_counter\":80,\"prizes_counter\":9,\"unipoint\":950,\"status\":\"vip\",\"tags\":[\"habitué\"],\"avatar_url\":\"http://localhost:5000/avatars/usr-4.png\",\"privacy\":{\"newsletter\":true,\"marketing\":true,\"promos\":true,\"phone\":true}}";

    @BeforeAll
    static void startProgram() throws Exception {
        // Runs once for the whole class, so every test below talks to this same program instance.
        start();
    }

    /** A customer arrives on the tablet and the coins window opens for him. */
    private static void identify(String user, String name) throws Exception {
        // Closing the window and clearing the current user first means the name awaited below
        // belongs to the new customer, not to one still on screen.
        LorrerioApplication.getInstance().close(false);
        CurrentUser.setNull();
        // Waiting for the old window to go before sending keeps a stale window from satisfying
        // awaitText with a matching name.
        await(() -> !showing("user_name"), "no customer window");
        tabletSends(user);
        awaitText("user_name", name);
    }

    @Test
    @Order(1)
    void job2FirstPairingByCode() throws Exception {
        // A fresh program shows the welcome pane; its first button leads to the admin search, and
        // searching with an empty field must give the missing-input error.
        awaitShowing("welcomePane");
        fx(() -> {
            ((Button) node("welcomePane").lookup(".button")).fire();
            ((Button) node("findAdminButton")).fire();
            return null;
        });
        assertEquals("Inserisci email o telefono.", text("loginErrorLabel"));

        fx(() -> {
            ((TextField) node("loginField")).setText("mario@barcentrale.example");
            ((Button) node("findAdminButton")).fire();
            return null;
        });
        // The lookup for this login returns two shops; clicking the first card must post a pairing
        // request, searched from the start of the log.
        await(() -> ((VBox) node("shopListBox")).getChildren().size() == 2, "one card per shop");
        click(((VBox) node("shopListBox")).getChildren().get(0));
        awaitLog(0, "POST /api/partner/v1/device-pairing-requests");

        // a wrong code, pasted: it spreads over the six boxes and is refused
        fx(() -> {
            ((TextField) node("otpBox1")).replaceText(0, 0, "000000");
            return null;
        });
        // Pasting six characters into the first box spreads them over all six boxes, so the wrong
        // code is submitted whole.
        awaitText("otpErrorLabel", "Codice non valido o scaduto. Richiedine uno nuovo.");

        // The mark is taken before the resend so the code read below is the one this resend
        // logged.
        int mark = logMark();
        fx(() -> {
            ((Button) node("resendButton")).fire();
            return null;
        });
        // The text after the log prefix is the new pairing code; pasting it into the first box
        // completes the pairing.
        String code = awaitLog(mark, "pairing code for Bar Centrale: ").trim();
        fx(() -> {
            ((TextField) node("otpBox1")).replaceText(0, 0, code);
            return null;
        });

        // The search field appears only once paired, and the shop now records the harness tablet
        // as its paired device.
        awaitShowing("searchField");
        assertEquals(TABLET, CurrentShop.getInstance().getPairedDevice());
    }

    @Test
    @Order(2)
    void job1StartAndReconnect() throws Exception {
        // The device id is read before the restart is simulated so the presence check below can
        // look for it.
        String deviceId = CurrentDevice.getInstance().getDevice_id();
        // the connecting window shows the device id and the version from the jar's manifest
        LorrerioApplication.getInstance().onApplicationConnected(false);
        awaitText("device_id", deviceId);
        assertEquals("3.0.8", text("app_version_t"));

        // as at a start with the stored token: nothing loaded, not connected
        AblyHandler.getInstance().close();
        // The copy keeps the access and refresh tokens but carries an empty CurrentShop, so every
        // shop detail checked below has to be loaded again by postAuth.
        CurrentShop.copy(new Token(CurrentShop.getInstance().getToken(), CurrentShop.getInstance().getRefresh_token(),
                new CurrentShop(), false, false), true);
        int mark = logMark();
        LoginHandler.getInstance().postAuth(true);

        // Each wait starts from the same mark instead of chaining, so the test does not fix the
        // order of the shop, product, subscription, user page and ping requests.
        awaitLog(mark, "GET /api/partner/v1/shops/shop-1/");
        awaitLog(mark, "GET /api/partner/v1/products?all=true");
        awaitLog(mark, "GET /api/partner/v2/subscription_products");
        awaitLog(mark, "GET /api/partner/v1/users/attivitapp?page=0&per_page=200");
        awaitLog(mark, "[service] ping ");
        // Presence is read from the harness tablet's view of the shop channel, where this device
        // must appear under its own device id.
        await(() -> java.util.Arrays.stream(tabletChannel.presence.get(false)).anyMatch(p -> p.clientId.equals(deviceId)),
                "this device present on the shop channel");
        assertTrue(CurrentShop.getInstance().isTabletAuthenticated());
        // Two subscription products are expected, matching sub-1 and sub-2 that LUCA and SARA
        // hold.
        await(() -> CurrentShop.getInstance().getSubscription_products() != null
                && CurrentShop.getInstance().getSubscription_products().size() == 2, "subscription products loaded");
        // After a reconnect with true the program must move on from the connecting window to the
        // search screen.
        LorrerioApplication.getInstance().onApplicationConnected(true);
        awaitShowing("searchField");

        // The cache fills in the background, so the lookup is retried until PAOLO's pass returns
        // him; each try waits up to five seconds for the callback.
        await(() -> {
            CompletableFuture<CurrentUser> cached = new CompletableFuture<>();
            UserCache.getInstance().find("PASS-0004", null, null, null, cached::complete);
            CurrentUser user = cached.get(5, TimeUnit.SECONDS);
            return user != null && "Paolo".equals(user.getFirst_name());
        }, "users in the local cache");
    }

    @Test
    @Order(3)
    void job4CustomerIdentified() throws Exception {
        // Here the user is not cleared: the tablet message alone must replace whoever is current.
        LorrerioApplication.getInstance().close(false);
        tabletSends(GIULIA + ",\"interaction_id\":\"int-7\"}");
        // The acknowledgement must echo the interaction id appended to GIULIA's fixture.
        JsonObject ack = tabletReceives(json -> json.has("user_identified_ack"));
        assertEquals("int-7", ack.get("interaction_id").getAsString());
        awaitText("user_name", "Giulia B.");
        // Coins and wallet follow GIULIA's fixture: 120 coins and a balance of 20.0 shown with a
        // euro sign.
        assertEquals("120", text("coin_text"));
        assertEquals("20.0€", text("wallet_amount"));
        assertTrue(fx(() -> node("tags_layout").isVisible()));

        // the next customer is unknown: the registration popup
        LorrerioApplication.getInstance().close(false);
        CurrentUser.setNull();
        // An id of 404 is a customer the service does not know: the customer window must stay
        // closed and the registration popup open.
        tabletSends("{\"id\":\"404\",\"first_name\":\"404\",\"last_name\":\"\",\"unipoint\":0,\"pass\":\"PASS-9999\"}");
        await(() -> !showing("user_name") && fx(() -> node("anchorpane").lookupAll("Text").stream()
                .anyMatch(t -> "Cliente non registrato".equals(((javafx.scene.text.Text) t).getText()))), "registration popup");

        // no id and no name: the customer comes from the local cache
        tabletSends("{\"id\":\"\",\"first_name\":\"\",\"last_name\":\"\",\"unipoint\":0,\"pass\":\"PASS-0005\"}");
        // PASS-0005 belongs to none of the fixtures, so the customer shown can only come from the
        // local cache.
        awaitText("user_name", "Anna B.");
        // The gift emoji is two UTF-16 chars, so the last two chars of the reminder are compared,
        // not the last one.
        assertEquals("🎁", text("reminder_text").substring(text("reminder_text").length() - 2));

        // a customer from the cache without a pass stays when another customer is downloaded
        int mark = logMark();
        // Clearing the pass of the cached customer makes the downloaded GIULIA count as not the
        // same, which the awaited log line reports.
        CurrentUser.getInstance().setPass(null);
        tabletSends(GIULIA + "}");
        awaitLog(mark, "User downloaded, but current user is not the same or is more updated");

        // consent flags the message leaves out count as refused: the privacy icon leads the tags
        identify(PAOLO.replace("\"newsletter\":true,\"marketing\":true,\"promos\":true,\"phone\":true", "\"marketing\":true"), "Paolo G.");
        await(() -> fx(() -> ((Pane) node("tags_layout")).getChildren().get(0) instanceof ImageView), "privacy icon");
    }

    @Test
    @Order(4)
    void job19CacheIsPurgedOnUnknownCustomer() throws Exception {
        LorrerioApplication.getInstance().close(false);
        tabletSends("{\"id\":\"404\",\"first_name\":\"404\",\"last_name\":\"\",\"unipoint\":0,\"pass\":\"PASS-0006\"}");
        // The 404 customer with PASS-0006 must be current before the second message looks the same
        // pass up with no id.
        await(() -> "404".equals(CurrentUser.getInstance() == null ? null : CurrentUser.getInstance().getId()), "404 customer");
        // The sleeps give the program time to act; the check after them is a negative one, so
        // there is nothing to await.
        Thread.sleep(500);
        tabletSends("{\"id\":\"\",\"first_name\":\"\",\"last_name\":\"\",\"unipoint\":0,\"pass\":\"PASS-0006\"}");
        Thread.sleep(2000);
        assertFalse(showing("user_name"), "a purged customer is not found in the cache");
        // The 404 customer stays current because the cache lookup found no one to replace it.
        assertEquals("404", CurrentUser.getInstance().getId());

        // a resync that ends unfinished keeps the customers its pages had already written
        CompletableFuture<Long> generation = new CompletableFuture<>();
        // A resync runs under a generation number: beginBootstrap hands it out, and each page and
        // the finish must pass that same number back.
        UserCache.getInstance().beginBootstrap(generation::complete);
        long next = generation.get(5, TimeUnit.SECONDS);
        CompletableFuture<Boolean> written = new CompletableFuture<>();
        // The single page holds PAOLO, parsed from his fixture into a CurrentUser.
        UserCache.getInstance().addBootstrapPage(next, List.of(new Gson().fromJson(PAOLO, CurrentUser.class)), written::complete);
        assertTrue(written.get(5, TimeUnit.SECONDS));
        CompletableFuture<Boolean> finished = new CompletableFuture<>();
        // Only the arrival of the finish callback matters here, so its value is not checked.
        UserCache.getInstance().finishBootstrap(next, false, finished::complete);
        finished.get(5, TimeUnit.SECONDS);
        CompletableFuture<CurrentUser> cached = new CompletableFuture<>();
        UserCache.getInstance().find("PASS-0004", null, null, null, cached::complete);
        assertNotNull(cached.get(5, TimeUnit.SECONDS));
    }

    @Test
    @Order(5)
    void job5CreditFromKeypad() throws Exception {
        identify(PAOLO, "Paolo G.");
        // Typed digits enter from the right as cents: 1, 2, 5 gives 1.25, and the zero key, child
        // 9 of the keypad, shifts it to 12.50.
        Node field = node("coins_textfield");
        for (String digit : new String[]{"1", "2", "5"}) {
            type(field, digit);
        }
        GridPane keypad = node("coins_keyboard");
        Node zero = fx(() -> keypad.getChildren().get(9).lookup("Text"));
        click(zero);
        // The decimal separator follows the locale, so the pattern accepts either a dot or a
        // comma.
        assertTrue(text("coins_textfield").matches("12[.,]50€"), text("coins_textfield"));
        // The delete key is the ⌫ label beside the field; it drops the last digit, taking 12.50
        // back to 1.25, and the next zero makes 12.50 again.
        Node delete = fx(() -> field.getParent().getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof Label && "⌫".equals(((Label) n).getText())).findFirst().orElseThrow());
        click(delete);
        assertTrue(text("coins_textfield").matches("1[.,]25€"), text("coins_textfield"));
        click(zero);
        int mark = logMark();
        // Child 11 of the keypad is the confirm key; it reveals the confirm pane, whose button
        // sends the receipt.
        click(fx(() -> keypad.getChildren().get(11)));
        assertTrue(fx(() -> node("button_confirm_pane").isVisible()));
        click("button_confirm");

        // A receipt of 12.50 shows 125 coins credited, while the log reports +250 taking PAOLO
        // from 950 to 1200.
        awaitText("receipt_text", "Hai accreditato a Paolo 125(+125)");
        assertEquals("+250 coins, now 1200", awaitLog(mark, "receipt 12.5 for Paolo: "));
        // The receipt is also published to the tablet with the same 12.5 amount.
        JsonObject published = tabletReceives(json -> json.has("receipt_amount"));
        assertEquals(12.5, published.get("receipt_amount").getAsDouble());

        // the wallet pays what it holds, the customer the rest
        identify(GIULIA + "}", "Giulia B.");
        // 3, 0, 0, 0 gives 30.00 against a wallet of 20.0, so the shortfall shown is 10 and the
        // confirm takes 20.0 from the wallet.
        Node giuliaField = node("coins_textfield");
        for (String digit : new String[]{"3", "0", "0", "0"}) {
            type(giuliaField, digit);
        }
        click(fx(() -> ((GridPane) node("coins_keyboard")).getChildren().get(11)));
        assertTrue(text("wallet_text_insufficient").contains("10"), text("wallet_text_insufficient"));
        click("button_confirm");
        awaitText("wallet_text", "e scalato 20.0€ dal Wallet");

        // the wallet switched off after the confirm key: the receipt built with it pays through it
        identify(SARA.substring(0, SARA.length() - 1) + ",\"wallet\":{\"current_balance\":20.0,\"expire_at\":\"2027-12-31T00:00:00.000Z\"}}", "Sara N.");
        Node walletField = node("coins_textfield");
        // 5, 0, 0 gives 5.00; the message published to the tablet must still carry wallet_amount.
        for (String digit : new String[]{"5", "0", "0"}) {
            type(walletField, digit);
        }
        click(fx(() -> ((GridPane) node("coins_keyboard")).getChildren().get(11)));
        click("wallet_pane");
        click("button_confirm");
        assertTrue(tabletReceives(json -> json.has("receipt_amount")).has("wallet_amount"));

        // a thousand or more, typed with its grouping separator, is credited whole
        identify(PAOLO, "Paolo G.");
        Node thousandField = node("coins_textfield");
        // 1, 0, 0, 0, 0, 0 gives 1000.00, and the log must show the receipt as 1000.0.
        for (String digit : new String[]{"1", "0", "0", "0", "0", "0"}) {
            type(thousandField, digit);
        }
        mark = logMark();
        click(fx(() -> ((GridPane) node("coins_keyboard")).getChildren().get(11)));
        click("button_confirm");
        awaitLog(mark, "receipt 1000.0 for Paolo");
    }

    @Test
    @Order(6)
    void job6ReceiptFromTillOverHttp() throws Exception {
        identify(PAOLO, "Paolo G.");
        // A post to the till endpoint credits the current customer: 7.5 shows as 75 coins and the
        // reply says processed true.
        assertEquals("{\"processed\": true}", postToTill("{\"amount\": 7.5}"));
        awaitText("receipt_text", "Hai accreditato a Paolo 75");

        LorrerioApplication.getInstance().close(false);
        CurrentUser.setNull();
        // With no current customer the same post is answered with processed false.
        assertEquals("{\"processed\": false}", postToTill("{\"amount\": 7.5}"));
    }

    /**
     * Posts a JSON body to the program's HTTP port on localhost and returns the raw reply body;
     * any I/O error propagates to the calling test.
     */
    private static String postToTill(String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + LorrerioParams.HTTP_PORT + "/"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    @Order(7)
    void job7ReceiptFromTillAppOverRealtime() throws Exception {
        identify(PAOLO, "Paolo G.");
        int mark = logMark();
        // A realtime message with final_amount and the till flag acts like a keypad receipt: 8.5
        // shows as 85 coins and the log reports +170.
        tabletSends("{\"final_amount\":8.5,\"tilby\":true}");
        awaitText("receipt_text", "Hai accreditato a Paolo 85(+85)");
        assertTrue(awaitLog(mark, "receipt 8.5 for Paolo: ").startsWith("+170 coins"));
    }

    @Test
    @Order(8)
    void job8PrizeRedeemed() throws Exception {
        identify(GIULIA + "}", "Giulia B.");
        // GIULIA has 120 coins, so a prize worth 50 leaves 70 on screen.
        tabletSends("{\"product_id\":\"prz-1\",\"user_id\":\"usr-1\",\"prize_coins\":50}");
        awaitText("prize_desc_text2", "Caffè omaggio");
        assertEquals("70", text("coin_text"));
        int mark = logMark();
        // Cancelling sends prize_cancelled with prizePost to the tablet, logs the cancellation,
        // then closes the prize window.
        click("cancel_button");
        assertTrue(tabletReceives(json -> json.has("prize_cancelled")).has("prizePost"));
        awaitLog(mark, "prize prz-1 cancelled for Giulia");
        await(() -> !showing("prize_desc_text2"), "prize window closed");

        // a customer without a last name is shown by the first name alone
        identify(GIULIA.replace("\"last_name\":\"Bianchi\"", "\"last_name\":\"\"") + "}", "Giulia");
        // A second prize while identified; the receipt button then tells the tablet an action is
        // pending and opens the keypad.
        tabletSends("{\"product_id\":\"prz-2\",\"user_id\":\"usr-1\",\"prize_coins\":80}");
        awaitText("prize_desc_text2", "Cornetto omaggio");
        assertEquals("Giulia", text("user_name"));
        click("receipt_button");
        assertTrue(tabletReceives(json -> json.has("action_pending")).get("action_pending").getAsBoolean());
        awaitShowing("coins_keyboard");
    }

    @Test
    @Order(9)
    void job9PromoRedeemed() throws Exception {
        identify(GIULIA + "}", "Giulia B.");
        // A promo worth zero coins: the window names the promotion and, unlike a prize, hides the
        // cancel button.
        tabletSends("{\"user_id\":\"usr-1\",\"type\":\"comeback\",\"product\":{\"id\":\"prm-1\",\"name\":\"Spritz a metà prezzo\",\"coins\":0}}");
        awaitText("prize_desc_text2", "Spritz a metà prezzo");
        assertEquals("Giulia ha ritirato la promozione:", text("prize_desc_text"));
        assertFalse(fx(() -> node("cancel_button").isVisible()));
    }

    @Test
    @Order(10)
    void job10UseSubscription() throws Exception {
        // LUCA's sub-1 shows 7 left; one use brings it to 6, tells the tablet which subscription
        // was used and logs a receipt of 1.0.
        identify(LUCA, "Luca V.");
        assertEquals("7 rimanenti", text("subscription_item_count"));
        int mark = logMark();
        click("scale_subscription");
        awaitText("subscription_item_count", "6 rimanenti");
        assertEquals("sub-1", tabletReceives(json -> json.has("subscription_id")).get("subscription_id").getAsString());
        awaitLog(mark, "receipt 1.0 for Luca");

        // SARA's two subscriptions open a list; one use on its first row must leave 8 remaining.
        identify(SARA, "Sara N.");
        assertEquals("2", text("subscription_count"));
        click("multi_subscription_pane");
        await(() -> showing("exit") && ((VBox) node("vbox")).getChildren().size() == 3, "one row per subscription");
        Pane row = fx(() -> (Pane) ((VBox) node("vbox")).getChildren().get(0));
        click(fx(() -> row.lookup("#scale_subscription")));
        await(() -> "8 rimanenti".equals(fx(() -> ((javafx.scene.text.Text) row.lookup("#subscription_item_count")).getText())),
                "one use counted");
    }

    @Test
    @Order(11)
    void job11ApproveTabletRequests() throws Exception {
        identify(SARA, "Sara N.");
        int mark = logMark();
        // A subscription request: confirming grants sub-2, notifies the tablet and returns to the
        // customer window with its keypad.
        tabletSends("{\"_id\":\"sub-2\",\"name\":\"5 cappuccini\",\"quantity\":5,\"coins_per_product\":15}");
        awaitText("approving_text", "Sara richiede abbonamento\n5 cappuccini");
        click("button_confirm");
        awaitLog(mark, "subscription sub-2 given to Sara");
        assertEquals("sub-2", tabletReceives(json -> json.has("subscription_id")).get("subscription_id").getAsString());
        await(() -> !showing("approving_text"), "popup closed");
        assertTrue(showing("coins_keyboard"));

        // A wallet top-up of 10 confirmed: the tablet receives a current_balance of 10.0.
        tabletSends("{\"wallet\":true,\"amount\":10,\"user_id\":\"usr-1\"}");
        awaitText("approving_text", "Richiesta Ricarica Wallet di 10€");
        click("button_confirm");
        assertEquals(10.0, tabletReceives(json -> json.has("current_balance")).get("current_balance").getAsDouble());

        // A gift card request of 25 confirmed: the tablet receives a giftcard message with amount
        // 25.
        tabletSends("{\"giftcard\":true,\"amount\":25,\"user_id\":\"usr-3\"}");
        awaitText("approving_text", "Sara vuole acquistare una GiftCard da 25€");
        click("button_confirm");
        assertEquals(25, tabletReceives(json -> json.has("giftcard")).get("amount").getAsInt());

        // Refusing a top-up with the cancel button sends an error flag to the tablet.
        tabletSends("{\"wallet\":true,\"amount\":5,\"user_id\":\"usr-3\"}");
        awaitText("approving_text", "Richiesta Ricarica Wallet di 5€");
        click("cancel_button");
        assertTrue(tabletReceives(json -> json.has("error")).get("error").getAsBoolean());

        // with a refused token the subscription job tries again, once per back-off; one more asked
        // meanwhile cannot be queued: the error goes to the tablet and the popup's timer closes it
        String subscription = "{\"_id\":\"sub-2\",\"name\":\"5 cappuccini\",\"quantity\":5,\"coins_per_product\":15}";
        // withRefusedToken returns the log mark taken before the refused token took effect.
        mark = withRefusedToken("ping prize fail e=", () -> {
            tabletSends(subscription);
            awaitText("approving_text", "Sara richiede abbonamento\n5 cappuccini");
            click("button_confirm");
            return null;
        });
        tabletSends(subscription);
        awaitText("approving_text", "Sara richiede abbonamento\n5 cappuccini");
        click("button_confirm");
        assertTrue(tabletReceives(json -> json.has("error")).get("error").getAsBoolean());
        // failuresBefore must find exactly one failure logged between the mark and the grant, so
        // the job succeeded on its first retry.
        assertEquals(1, failuresBefore(mark, "ping prize fail e=", "subscription sub-2 given to Sara"));
        // The popup's timer runs longer than the default wait, hence the 45 second limit.
        await(() -> !showing("approving_text"), "popup closed by its timer", 45_000);

        // a top-up the service refuses: the error shows until the popup's timer closes it
        tabletSends("{\"wallet\":true,\"amount\":5,\"user_id\":\"usr-99\"}");
        awaitText("approving_text", "Richiesta Ricarica Wallet di 5€");
        click("button_confirm");
        awaitText("approving_text", "Errore");
        // The same 45 second limit, for the timer that closes the popup left showing the error.
        await(() -> !showing("approving_text"), "popup closed by its timer", 45_000);
    }

    @Test
    @Order(12)
    void job12SearchCustomer() throws Exception {
        LorrerioApplication.getInstance().close(false);
        CurrentUser.setNull();
        // Clearing the customer brings back the search screen; a query with no match sets the
        // list's placeholder text.
        awaitShowing("searchField");
        fx(() -> {
            ((TextField) node("searchField")).setText("zzz");
            return null;
        });
        await(() -> fx(() -> "Nessun utente trovato per 'zzz'".equals(
                ((Label) ((ListView<?>) node("userListView")).getPlaceholder()).getText())), "no match");

        fx(() -> {
            ((TextField) node("searchField")).setText("giu");
            return null;
        });
        // 'giu' matches GIULIA alone, so exactly one item is expected.
        await(() -> fx(() -> ((ListView<?>) node("userListView")).getItems().size() == 1), "one match");
        // the list draws its cells at the next pulse
        AtomicReference<Node> cell = new AtomicReference<>();
        await(() -> fx(() -> {
            node("userListView").lookupAll(".list-cell").stream()
                    .filter(c -> ((ListCell<?>) c).getItem() != null).findFirst().ifPresent(cell::set);
            return cell.get() != null;
        }), "a result cell");
        // Clicking the result opens her customer window and hides the search field.
        click(cell.get());
        awaitText("user_name", "Giulia B.");
        assertFalse(showing("searchField"));
    }

    @Test
    @Order(13)
    void job13CustomerWindowForShopsWithTill() throws Exception {
        // The till flag is private, so it is set by reflection; the finally block puts it back so
        // later tests run as a shop without a till.
        Field till = CurrentShop.class.getDeclaredField("is_w_cash_register");
        till.setAccessible(true);
        till.set(CurrentShop.getInstance(), true);
        try {
            LorrerioApplication.getInstance().close(false);
            CurrentUser.setNull();
            tabletSends(PAOLO);
            awaitText("user_name", "Paolo G.");
            // With a till, the window shows the user label but no keypad until the label's parent
            // is clicked.
            assertTrue(showing("user_label") && fx(() -> node("user_label").isVisible()));
            assertFalse(showing("coins_keyboard"));
            click(fx(() -> node("user_label").getParent()));
            awaitShowing("coins_keyboard");

            // With an empty last name the user label must still be visible.
            identify(PAOLO.replace("\"last_name\":\"Gialli\"", "\"last_name\":\"\""), "Paolo");
            assertTrue(fx(() -> node("user_label").isVisible()));
        } finally {
            till.set(CurrentShop.getInstance(), false);
        }
    }

    @Test
    @Order(14)
    void job14CommandsFromService() throws Exception {
        // Commands are addressed by recipient_id, so each one carries this device's id and goes
        // over the command channel.
        String recipient = "\"recipient_id\":\"" + CurrentDevice.getInstance().getDevice_id() + "\"";
        int mark = logMark();
        // force_ping must log a ping; update_products must reload the shop and its products.
        tabletSends("command", "{\"action\":\"force_ping\"," + recipient + "}");
        awaitLog(mark, "[service] ping ");
        mark = logMark();
        tabletSends("command", "{\"action\":\"update_products\"," + recipient + "}");
        awaitLog(mark, "GET /api/partner/v1/shops/shop-1/");
        awaitLog(mark, "GET /api/partner/v1/products?all=true");
    }

    @Test
    @Order(15)
    void job15CloseFromTablet() throws Exception {
        identify(SARA, "Sara N.");
        tabletSends("{\"_id\":\"sub-2\",\"name\":\"5 cappuccini\",\"quantity\":5,\"coins_per_product\":15}");
        awaitShowing("approving_text");
        // A close with action_pending true dismisses the popup but keeps the customer.
        tabletSends("{\"close\":true,\"action_pending\":true}");
        await(() -> !showing("approving_text"), "popup closed");
        assertTrue(showing("coins_keyboard"));
        assertNotNull(CurrentUser.getInstance());

        // A close with action_pending false also clears the customer and returns to search.
        tabletSends("{\"close\":true,\"action_pending\":false}");
        await(() -> !showing("coins_keyboard"), "customer window closed");
        assertNull(CurrentUser.getInstance());
        awaitShowing("searchField");

        identify(PAOLO, "Paolo G.");
        // autoconv false clears the customer as well.
        tabletSends("{\"autoconv\":false}");
        await(() -> !showing("coins_keyboard") && CurrentUser.getInstance() == null, "customer cleared");
    }

    @Test
    @Order(16)
    void job17And18BackgroundReportsAndUpdates() throws Exception {
        // Events sent at startup are searched from the start of the log: a turn on and an app
        // upgrade.
        awaitLog(0, "\"type\":\"turn\",\"value\":\"on\"");
        awaitLog(0, "\"type\":\"upgrade\",\"value\":\"app\"");
        // with a refused token the event is sent again after the back-off
        int mark = withRefusedToken("ping fail e=", () -> {
            RestClient.getInstance().postEvent(new Event(Event.TYPE.linked.toString(), Event.VALUE.on.toString()));
            return null;
        });
        // The linked event must appear after the mark, that is, once the back-off has run out.
        awaitLog(mark, "\"type\":\"linked\",\"value\":\"on\"");

        // The downloaded update is kept in the working directory under this name, and its content
        // is compared as text.
        File update = new File("lorrerio-attivitapp-desktop-new.jar");
        await(update::exists, "the new version kept");
        assertEquals("lorrerio-attivitapp-desktop 3.0.9", Files.readString(update.toPath()));

        // The update notice is found among all open windows by its title text; clicking its root
        // sends upgrade_command to the tablet.
        Node tray = fx(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot().lookupAll("Text").stream()
                .anyMatch(t -> "Nuovo Aggiornamento Lorrerio".equals(((javafx.scene.text.Text) t).getText())))
                .findFirst().orElseThrow().getScene().getRoot());
        click(tray);
        assertTrue(tabletReceives(json -> json.has("upgrade_command")).get("upgrade_command").getAsBoolean());
    }

    @Test
    @Order(17)
    void job16TabletPresence() throws Exception {
        awaitShowing("searchField");
        // With the tablet gone from presence the program falls back to the connecting window after
        // two minutes, so the wait allows 150 seconds before reconnecting.
        tablet.close();
        await(() -> showing("device_id"), "connecting window after two minutes", 150_000);
        connectTablet();
        awaitShowing("searchField");
    }

    @Test
    @Order(18)
    void job3TokenRenewal() throws Exception {
        String expiring = CurrentShop.getInstance().getToken();
        // Sleeping one second past the token lifetime makes sure the access token has expired
        // before the next call.
        Thread.sleep(TOKEN_SECONDS * 1000 + 1000);
        int mark = logMark();
        CompletableFuture<List<Product>> products = new CompletableFuture<>();
        // The products call must succeed with two products once the token is renewed; a failure
        // code fails the future with an assertion error.
        RestClient.getInstance().getProducts(false, new GenericCallback<List<Product>>() {
            @Override
            public void success(List<Product> object) {
                products.complete(object);
            }

            @Override
            public void failure(Integer code) {
                products.completeExceptionally(new AssertionError("code " + code));
            }
        });
        assertEquals(2, products.get(30, TimeUnit.SECONDS).size());
        awaitLog(mark, "POST /auth/refresh_token");
        assertNotEquals(expiring, CurrentShop.getInstance().getToken());

        // an expired token whose refresh is refused: back to the onboarding
        AblyHandler.getInstance().close();
        // An expired token with a refresh token of refused: renewal fails, the program returns to
        // onboarding and the stored token is emptied.
        CurrentShop.copy(new Token(expiring, "refused", new CurrentShop(), false, false), true);
        LoginHandler.getInstance().postAuth(true);
        awaitShowing("welcomePane");
        assertEquals("", CurrentShop.getInstance().getToken());
    }
}
