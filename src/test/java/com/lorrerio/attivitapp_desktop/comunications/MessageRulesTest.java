/*
 * Checks the message rules with hand-written JSON: DataActionHandler's recognisers for
 * identification, dates, autoconversion, wallet, gift card, prize, close and authentication
 * messages, and AblyHandler's private rule on which data is for this device. Both handlers are
 * process-wide singletons, so ids are made unique per run. One test installs a shop in the shared
 * CurrentShop, and forgetShop clears it after all tests.
 */
package com.lorrerio.attivitapp_desktop.comunications;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrerio.attivitapp_desktop.model.CurrentDevice;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.Token;

import java.lang.reflect.Method;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageRulesTest {

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @AfterAll
    static void forgetShop() {
        // The shop installed by dataIsForThisDeviceOrFromItsPairedTablet lives in a singleton
        // shared with later test classes.
        CurrentShop.getInstance().clearAuthentication();
    }

    @Test
    void identificationIsAcknowledgedAndRepeatsWithinTheWindowAreFlagged() {
        DataActionHandler handler = DataActionHandler.getInstance();
        // The nanoTime suffix keeps ids recorded by earlier runs or other tests in the shared
        // handler from counting as repeats.
        String id = "rules-" + System.nanoTime();
        // The first result is ignored; this call only records the id. The repeat returns true, a
        // message already carrying user_identified_ack returns false, and one without
        // interaction_id returns false.
        handler.isUserIdentifiedAckRequest(json("{\"interaction_id\":\"" + id + "\"}"));
        assertTrue(handler.isUserIdentifiedAckRequest(json("{\"interaction_id\":\"" + id + "\"}")));
        assertFalse(handler.isUserIdentifiedAckRequest(json("{\"interaction_id\":\"" + id + "\",\"user_identified_ack\":true}")));
        assertFalse(handler.isUserIdentifiedAckRequest(json("{\"first_name\":\"x\"}")));
    }

    @Test
    void newerDatesAreComparedToTheSecond() {
        DataActionHandler handler = DataActionHandler.getInstance();
        // The base is a whole second, so +100 and +900 fall in the same second and +1000 in the
        // next. The same second gives true, the next second gives false, a null first date gives
        // false, and a null second date gives true.
        Date base = new Date(1_700_000_000_000L);
        assertTrue(handler.isAfterDateWithoutMillisec(new Date(base.getTime() + 100), new Date(base.getTime() + 900)));
        assertFalse(handler.isAfterDateWithoutMillisec(base, new Date(base.getTime() + 1000)));
        assertFalse(handler.isAfterDateWithoutMillisec(null, base));
        assertTrue(handler.isAfterDateWithoutMillisec(base, null));
    }

    @Test
    void messagesOfOtherShapesAreNotTaken() {
        DataActionHandler handler = DataActionHandler.getInstance();
        // Each message either lacks the field its recogniser looks for or has that flag set to
        // false. The authentication message is addressed to a different recipient, so isAuth
        // returns null.
        assertNull(handler.isAutoconv(json("{\"close\":true}")));
        assertFalse(handler.isWalletPost(json("{\"wallet\":false,\"amount\":10}")));
        assertFalse(handler.isWalletGiftcardPost(json("{\"giftcard\":false,\"amount\":10}")));
        assertFalse(handler.isPrize(json("{\"product_id\":\"p\"}")));
        assertFalse(handler.isCloseTransaction(json("{\"action_pending\":true}")));
        assertNull(handler.isAuth(json("{\"recipient_id\":\"someone-else\",\"token\":\"t\",\"refresh_token\":\"r\",\"shop\":{}}")));
    }

    @Test
    void dataIsForThisDeviceOrFromItsPairedTablet() throws Exception {
        String device = CurrentDevice.getInstance().getDevice_id();
        // Pairs this machine's device id with the tablet id TAB9 and installs the shop through
        // CurrentShop.copy.
        CurrentShop shop = new Gson().fromJson("{\"name\":\"Bar\",\"devices\":[{\"device_id\":\"" + device
                + "\",\"paired_device\":\"TAB9\"}]}", CurrentShop.class);
        CurrentShop.copy(new Token("", "", shop, false, false), true);
        // The rule is private, so it is reached by reflection.
        Method rule = AblyHandler.class.getDeclaredMethod("isForMeOrPaired", String.class, JsonObject.class);
        rule.setAccessible(true);
        AblyHandler ably = AblyHandler.getInstance();

        // The cases are: the paired tablet with no recipient, accepted; the paired tablet to
        // another recipient, refused; any sender addressing the paired tablet, accepted; no
        // sender, accepted; an unpaired sender with no recipient, refused.
        assertTrue((Boolean) rule.invoke(ably, "TAB9", json("{}")));
        assertFalse((Boolean) rule.invoke(ably, "TAB9", json("{\"recipient_id\":\"X\"}")));
        assertTrue((Boolean) rule.invoke(ably, "Q", json("{\"recipient_id\":\"TAB9\"}")));
        assertTrue((Boolean) rule.invoke(ably, null, json("{}")));
        assertFalse((Boolean) rule.invoke(ably, "Q", json("{}")));
    }
}
