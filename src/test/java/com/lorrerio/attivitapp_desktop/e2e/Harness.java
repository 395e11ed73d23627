/*
 * Test helper: starts the service and hub stand-ins on this machine, a tablet as the realtime
 * client the tablet would use, and the program as LorrerioApplication starts it, then lets the
 * tests read windows, press controls and wait for what the tablet and the service receive.
 */
package com.lorrerio.attivitapp_desktop.e2e;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrerio.attivitapp_desktop.LorrerioApplication;
import com.lorrerio.attivitapp_desktop.LorrerioParams;
import com.lorrerio.attivitapp_desktop.model.CurrentDevice;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.ChannelState;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.Message;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import stubs.service.LoyaltyService;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Only static members and a private constructor, so all tests in the JVM share one service, one
 * tablet and one running program.
 */
final class Harness {
    static final String SHOP = "shop-1";
    static final String TABLET = "TAB01";
    static final long TOKEN_SECONDS = 8;
    /**
     * A StringBuffer because any thread printing to System.out appends to it while test threads
     * search it.
     */
    private static final StringBuffer LOG = new StringBuffer();
    /**
     * Filled by the tablet channel's subscription with every message it receives, of any name.
     */
    static final BlockingQueue<Message> TO_TABLET = new LinkedBlockingQueue<>();
    static LoyaltyService service;
    static AblyRealtime tablet;
    static Channel tabletChannel;
    /**
     * Guarded by the synchronized start, so only the first caller sets up. Platform.startup would
     * throw if it were called a second time.
     */
    private static boolean started;

    private Harness() {
    }

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        PrintStream console = System.out;
        // Every byte still reaches the real console and is also appended to LOG. Logger prints
        // through System.out at call time, so all program log lines land in LOG. The single-byte
        // path appends each byte as one char; the array path decodes with the default charset.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                LOG.append((char) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                LOG.append(new String(b, off, len));
            }
        }, true));
        // Saved device preferences, authentication, the users cache, the version file and the
        // downloaded jar are removed before the program starts and reads them.
        Preferences.userNodeForPackage(CurrentDevice.class).clear();
        CurrentShop.getInstance().clearAuthentication();
        File cache = new File(System.getProperty("user.home"), ".lorrerio/users-cache.sqlite");
        Files.deleteIfExists(cache.toPath());
        Files.deleteIfExists(new File(LorrerioParams.CURRENT_VERSION).toPath());
        Files.deleteIfExists(new File(LorrerioParams.NEW_UPDATED_JAR).toPath());
        // Same URL the "mio" argument selects in main.
        LorrerioParams.BASE_URL = LorrerioParams.BASE_URL_MIO;
        // The data file is found relative to the basedir system property, or the parent directory
        // when it is unset.
        File data = new File(System.getProperty("basedir", ".."), "stubs/data/loyalty-data.json");
        service = new LoyaltyService(JsonParser.parseString(Files.readString(data.toPath())).getAsJsonObject(),
                5000, 5001, TOKEN_SECONDS);
        // The tablet is attached and present before the program starts, so its presence is there
        // from the program's first connection.
        connectTablet();
        CompletableFuture<Void> fxUp = new CompletableFuture<>();
        Platform.startup(() -> fxUp.complete(null));
        fxUp.get(30, TimeUnit.SECONDS);
        fx(() -> {
            // Runs start on the JavaFX thread as launch would. The new Stage is never used, since
            // start does not touch its primary stage.
            new LorrerioApplication().start(new Stage());
            return null;
        });
    }

    static void connectTablet() throws Exception {
        ClientOptions options = new ClientOptions();
        options.clientId = TABLET;
        options.token = "tablet-token-shop-1";
        // With echo off, the tablet's own publishes never come back, so TO_TABLET holds only what
        // others send.
        options.echoMessages = false;
        tablet = new AblyRealtime(options);
        tabletChannel = tablet.channels.get(SHOP);
        tabletChannel.on(change -> {
            // Presence is entered on every attach, so the tablet becomes present again after a
            // reattach.
            if (change.current == ChannelState.attached) {
                try {
                    tabletChannel.presence.enterClient(TABLET, null, null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        tabletChannel.subscribe(TO_TABLET::add);
        await(() -> tabletChannel.state == ChannelState.attached, "tablet attached");
    }

    /** Publishes a line as the tablet does: a data message, or a command. */
    static void tabletSends(String name, String json) throws Exception {
        // Cleared first so a later tabletReceives cannot match a reply to an earlier message.
        TO_TABLET.clear();
        tabletChannel.publish(new Message(name, json, TABLET), null);
    }

    static void tabletSends(String json) throws Exception {
        tabletSends("data", json);
    }

    /** Waits for a data message to reach the tablet that the predicate accepts. */
    static JsonObject tabletReceives(Predicate<JsonObject> wanted) throws InterruptedException {
        // Gives up after 20 seconds. Messages the predicate rejects are taken off the queue and
        // dropped.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            Message message = TO_TABLET.poll(200, TimeUnit.MILLISECONDS);
            if (message != null) {
                // Each message's data is parsed as a JSON object. Data that is not one throws
                // here.
                JsonObject json = JsonParser.parseString(message.data.toString()).getAsJsonObject();
                if (wanted.test(json)) {
                    return json;
                }
            }
        }
        fail("the tablet did not receive the expected message");
        return null;
    }

    static int logMark() {
        return LOG.length();
    }

    /** Waits until the console, after the mark, holds the text; returns what follows it. */
    static String awaitLog(int mark, String text) {
        // Returns the rest of that line. Example: with "retrying in 500 ms" logged and text
        // "retrying in ", it returns " 500 ms" minus the searched text, that is "500 ms".
        await(() -> LOG.indexOf(text, mark) >= 0, "console line: " + text);
        int at = LOG.indexOf(text, mark) + text.length();
        int end = LOG.indexOf("\n", at);
        return LOG.substring(at, end < 0 ? LOG.length() : end);
    }

    /**
     * Runs the action while the service refuses the shop's token, and gives the token back once a
     * queued job has logged the failure; returns the log mark from before the action.
     */
    static int withRefusedToken(String failure, Callable<?> action) throws Exception {
        CurrentShop shop = CurrentShop.getInstance();
        String token = shop.getToken();
        String refresh = shop.getRefresh_token();
        int mark = logMark();
        // The refresh token is kept, and the real token comes back in the finally block even when
        // the action throws or the wait fails.
        shop.setToken("refused", refresh);
        try {
            action.call();
            awaitLog(mark, failure);
        } finally {
            shop.setToken(token, refresh);
        }
        return mark;
    }

    /** Waits for the success after the mark and counts the failures logged before it. */
    static int failuresBefore(int mark, String failure, String success) {
        awaitLog(mark, success);
        String before = LOG.substring(mark, LOG.indexOf(success, mark));
        // Pattern.quote makes the failure text literal. The -1 limit keeps trailing empty parts,
        // so a failure at the very end still counts. Example: "F x F" splits into three parts,
        // giving two failures.
        return before.split(Pattern.quote(failure), -1).length - 1;
    }

    static void await(Callable<Boolean> condition, String what) {
        await(condition, what, 30_000);
    }

    /** Polls the condition; one that throws counts as not met yet. */
    static void await(Callable<Boolean> condition, String what, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends without failing.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // not met yet
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Runs inline on the JavaFX thread. From any other thread it queues the action and waits up to
     * 30 seconds. An exception from the action surfaces as ExecutionException, and a stalled
     * thread as TimeoutException.
     */
    static <T> T fx(Callable<T> action) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return action.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** The node with this id in a showing window, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        try {
            return (T) fx(() -> {
                // the newest window first: a popup stands over the customer window
                List<Window> windows = new ArrayList<>(Window.getWindows());
                Collections.reverse(windows);
                for (Window window : windows) {
                    // Only showing windows are searched, and the first node in a scene with that
                    // id is taken.
                    Node found = window.isShowing() ? window.getScene().lookup("#" + id) : null;
                    if (found != null) {
                        return found;
                    }
                }
                return null;
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean showing(String id) {
        return node(id) != null;
    }

    static void awaitShowing(String id) {
        await(() -> showing(id), "window with #" + id);
    }

    /**
     * Reads Text, then text inputs, then casts to Labeled. Any other node type throws
     * ClassCastException, which await counts as not met yet.
     */
    static String text(String id) throws Exception {
        Node found = node(id);
        return found == null ? null : fx(() -> found instanceof Text ? ((Text) found).getText()
                : found instanceof TextInputControl ? ((TextInputControl) found).getText()
                : ((Labeled) found).getText());
    }

    static void awaitText(String id, String expected) {
        // A missing node reads as null and never equals the expected text.
        await(() -> expected.equals(text(id)), "#" + id + " to read " + expected);
    }

    /** Runs the click handler of the node, as a mouse click on it does. */
    static void click(String id) throws Exception {
        Node target = node(id);
        // A missing node makes fireEvent throw inside fx, so the call fails with an exception.
        click(target);
    }

    static void click(Node target) throws Exception {
        fx(() -> {
            // fireEvent builds the full dispatch chain, so parents' filters and handlers see the
            // click too unless a handler consumes it.
            Event.fireEvent(target, mouseClick(target));
            return null;
        });
    }

    static MouseEvent mouseClick(Node picked) {
        // A single primary click at (1, 1) with the primary button down. It is marked as
        // synthesized and as still since the press, and picked on the given node.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, new PickResult(picked, 1, 1));
    }

    /** Types one character into a control, as the keyboard does. */
    static void type(Node target, String character) throws Exception {
        fx(() -> {
            // KEY_TYPED with the character, no text, an undefined key code and no modifiers. It
            // goes straight to the given control, whether or not that control has focus.
            Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_TYPED, character, "", KeyCode.UNDEFINED, false, false, false, false));
            return null;
        });
    }
}
