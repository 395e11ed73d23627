/*
 * Starts the desktop client and joins its parts: it registers the command handlers, hands the
 * realtime handler its data handler and the login handler its callback, serves the till's receipts
 * on a local port, and owns every window. The connecting window shows until the shop is loaded,
 * then the idle (search) window; a customer window (coins, user, receipt, prize, registration)
 * shows one at a time, with an approval or multi-subscription popup over it. Every member may be
 * called from network, realtime, Quartz or countdown threads: what touches a window runs on the
 * JavaFX thread, in call order.
 */
package com.lorrerio.attivitapp_desktop;

import com.google.gson.Gson;
import com.lorrerio.attivitapp_desktop.comunications.AblyHandler;
import com.lorrerio.attivitapp_desktop.comunications.DataActionHandler;
import com.lorrerio.attivitapp_desktop.comunications.LoginHandler;
import com.lorrerio.attivitapp_desktop.comunications.commands.CommandsManager;
import com.lorrerio.attivitapp_desktop.comunications.commands.ForcePing;
import com.lorrerio.attivitapp_desktop.comunications.commands.UpdateProducts;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.GenericCallback;
import com.lorrerio.attivitapp_desktop.model.PrizePost;
import com.lorrerio.attivitapp_desktop.model.PromoPost;
import com.lorrerio.attivitapp_desktop.model.ReceiptPost;
import com.lorrerio.attivitapp_desktop.model.SubscriptionProduct;
import com.lorrerio.attivitapp_desktop.model.Token;
import com.lorrerio.attivitapp_desktop.model.UpgradeCommand;
import com.lorrerio.attivitapp_desktop.model.WalletGiftcardPost;
import com.lorrerio.attivitapp_desktop.model.WalletPost;
import com.lorrerio.attivitapp_desktop.rest.MyHttpHandler;
import com.lorrerio.attivitapp_desktop.rest.RestClient;
import com.lorrerio.attivitapp_desktop.ui.ApprovingWindow;
import com.lorrerio.attivitapp_desktop.ui.AutoConvWindow;
import com.lorrerio.attivitapp_desktop.ui.CoinsWindow;
import com.lorrerio.attivitapp_desktop.ui.MultiSubscriptionWindow;
import com.lorrerio.attivitapp_desktop.ui.PrizeWindow;
import com.lorrerio.attivitapp_desktop.ui.ReceiptWindow;
import com.lorrerio.attivitapp_desktop.ui.SearchWindow;
import com.lorrerio.attivitapp_desktop.ui.UserWindow;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LorrerioApplication extends Application {

    /**
     * Told whether the paired tablet is present, each time that changes.
     */
    public interface PresenceListener {
        /**
         * Receives the connected flag given to onApplicationConnected, on that caller's thread. It
         * runs before the window change is queued for the JavaFX thread.
         */
        void onPresence(boolean paired);
    }

    /**
     * Set in start on the JavaFX thread and null until then. It is volatile so that network and
     * timer threads calling getInstance see it once set.
     */
    private static volatile LorrerioApplication instance;

    /**
     * A single daemon thread, so scheduled login retries run one after another and never keep the
     * JVM alive by themselves.
     */
    private final ScheduledExecutorService retries = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "login-retry");
        thread.setDaemon(true);
        return thread;
    });
    private HttpServer httpServer;
    private Stage loginStage;
    private Stage idleStage;
    private Stage onboardingStage;
    private Stage customerStage;
    private Stage popupStage;
    /**
     * Volatile because isUserWindowShowing reads it from any thread. It is set together with
     * customerStage in showCustomer and cleared by closeCustomer or by the customer stage's hidden
     * handler.
     */
    private volatile Object customerController;
    /**
     * The customer whose user window was closed last: showing his coins then opens the keypad.
     */
    private CurrentUser keypadFor;
    /**
     * Read on the calling thread in onApplicationConnected. finishOtpOnboarding sets it to null,
     * after which presence changes reach no listener.
     */
    private volatile PresenceListener presenceListener;
    /**
     * Stays false until onApplicationStart, so showIdle refuses to replace the connecting window
     * before the shop is loaded, even if the tablet connects first.
     */
    private boolean started;
    /**
     * Mirrors the last connection state reported. While it is true, showIdle does nothing.
     */
    private boolean tabletAway;
    /**
     * Written on the JavaFX thread just before the matching window is built, so the value is
     * already in place when that window is populated. The promo overload of showPrizeSuccess
     * leaves lastPrize as an empty PrizePost with lastPromo set, and the PrizePost overload nulls
     * lastPromo; a non-null lastPromo therefore marks a promo prize.
     */
    private ReceiptPost lastReceipt;
    private PrizePost lastPrize;
    private PromoPost lastPromo;

    public static LorrerioApplication getInstance() {
        return instance;
    }

    /**
     * "mio" points the program at the service on this machine, "staging" at the staging service;
     * no argument keeps production.
     */
    public static void main(String[] args) {
        // Only the first argument is looked at, and any other value keeps the production settings.
        // "mio" also swaps the version file, while "staging" changes only the URL.
        if (args.length > 0 && args[0].equals("mio")) {
            LorrerioParams.BASE_URL = LorrerioParams.BASE_URL_MIO;
            LorrerioParams.CURRENT_VERSION = LorrerioParams.CURRENT_VERSION_FILE_MIO;
        } else if (args.length > 0 && args[0].equals("staging")) {
            LorrerioParams.BASE_URL = LorrerioParams.BASE_URL_STAGING;
        }
        // Blocks until the JavaFX runtime ends, calling start on the JavaFX thread.
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws IOException {
        instance = this;
        // Windows are swapped by closing one and then opening the next, so there are moments with
        // no window open. Without this call JavaFX would shut down at such a moment; ending the
        // program is left to quit.
        Platform.setImplicitExit(false);

        // Command types are registered before any login or realtime connection can deliver a
        // command.
        CommandsManager.getInstance().addMessageType(ForcePing.getInstance());
        CommandsManager.getInstance().addMessageType(UpdateProducts.getInstance());
        AblyHandler.getInstance().setDataHandler(DataActionHandler.getInstance());
        LoginHandler.getInstance().setCallback(new GenericCallback<Object>() {
            @Override
            public void success(Object object) {
                // Success only logs. The move to the idle window comes later, through
                // onApplicationStart.
                Logger.info("Shop loaded");
            }

            @Override
            public void failure(Integer delay) {
                // A null delay means no retry is scheduled and the failure is dropped.
                if (delay == null) {
                    return;
                }
                Logger.info("Authentication failed, trying again in " + delay + " ms");
                // Each failure that carries a delay schedules exactly one new authentication
                // attempt on the retry thread after that many milliseconds.
                retries.schedule(() -> LoginHandler.getInstance().postAuth(false), delay, TimeUnit.MILLISECONDS);
            }
        });

        // A backlog of 0 lets the system choose the default. If the port is already taken, create
        // throws and start fails before any window opens.
        httpServer = HttpServer.create(new InetSocketAddress(LorrerioParams.HTTP_PORT), 0);
        httpServer.createContext("/", new MyHttpHandler());
        // No executor is set, so requests are handled on the server's own dispatcher thread, not
        // the JavaFX thread.
        httpServer.start();

        String token = CurrentShop.getInstance().getToken();
        // With no saved token the onboarding window opens. Otherwise the connecting window shows
        // while the saved token is used to authenticate.
        if (token == null || token.isEmpty()) {
            showOnboarding();
        } else {
            showLogin();
            LoginHandler.getInstance().postAuth(true);
        }
    }

    /**
     * The turn-on event goes out on the caller's thread. started is then set inside the queued
     * action so that it is ordered with showIdle.
     */
    public void onApplicationStart() {
        RestClient.getInstance().sendTurnOn(CurrentShop.getInstance().getToken());
        onFx(() -> {
            started = true;
            showIdle();
        });
    }

    /**
     * Windows are left as they are; only the service and realtime link are told.
     */
    public void onApplicationShutdown() {
        RestClient.getInstance().sendTurnOff(CurrentShop.getInstance().getToken());
        AblyHandler.getInstance().close();
    }

    public void onApplicationConnected(boolean connected) {
        PresenceListener listener = presenceListener;
        if (listener != null) {
            listener.onPresence(connected);
        }
        onFx(() -> {
            // Recorded before showIdle runs, so a reconnect first lifts the block that showIdle
            // checks.
            tabletAway = !connected;
            if (connected) {
                showIdle();
            } else if (onboardingStage == null) {
                closeStage(idleStage);
                idleStage = null;
                showLogin();
            }
        });
    }

    public void setPresenceListener(PresenceListener listener) {
        presenceListener = listener;
    }

    public void showOnboarding() {
        onFx(() -> {
            closePopup();
            closeCustomer();
            closeStage(loginStage);
            closeStage(idleStage);
            loginStage = null;
            idleStage = null;
            // An onboarding window that is already open is kept as is and not shown again.
            if (onboardingStage == null) {
                onboardingStage = window("/view_onboarding.fxml", StageStyle.DECORATED, false);
                onboardingStage.setTitle("Lorrerio");
                onboardingStage.setOnCloseRequest(event -> quit());
                onboardingStage.show();
            }
        });
    }

    /**
     * Runs on the caller's thread and changes no window itself.
     */
    public void beginOtpCompletion(Token token) {
        LoginHandler.getInstance().completeOtpAuthentication(token);
    }

    public void finishOtpOnboarding() {
        onFx(() -> {
            // onboardingStage is cleared before showIdle so that its guard can pass. showIdle
            // still waits for started and for the tablet's presence.
            closeStage(onboardingStage);
            onboardingStage = null;
            presenceListener = null;
            showIdle();
        });
    }

    public void showCoins() {
        onFx(() -> {
            // With a cash register, the user window opens unless the customer whose user window
            // closed last is still the current one (compared by reference). In that case the coins
            // window, and so the keypad, opens. Example: A's user window closes and keypadFor
            // becomes A; showCoins for A opens coins, for B the user window. Without a cash
            // register it is always the coins window.
            if (CurrentShop.getInstance().is_w_cash_register()
                    && (keypadFor == null || keypadFor != CurrentUser.getInstance())) {
                UserWindow controller = showCustomer("/view_user.fxml");
                controller.populateDatas();
            } else {
                CoinsWindow controller = showCustomer("/view_coins.fxml");
                controller.setStage(customerStage);
                // JavaFX calls this only for a close asked from outside the program, such as the
                // window manager, not for stage.close.
                customerStage.setOnCloseRequest(event -> controller.close());
                controller.populateDatas();
            }
        });
    }

    public void showReceiptSuccess(ReceiptPost receiptPost) {
        onFx(() -> {
            lastReceipt = receiptPost;
            ReceiptWindow controller = showCustomer("/view_receipt.fxml");
            controller.populateDatas();
        });
    }

    public void showPrizeSuccess(PrizePost prizePost) {
        onFx(() -> {
            lastPrize = prizePost;
            lastPromo = null;
            PrizeWindow controller = showCustomer("/view_prize.fxml");
            controller.populateDatas();
        });
    }

    public void showPrizeSuccess(PromoPost promoPost) {
        onFx(() -> {
            // An empty PrizePost stands in place of a prize, so getLastPrize is not null while a
            // promo is shown.
            lastPrize = new PrizePost();
            lastPromo = promoPost;
            PrizeWindow controller = showCustomer("/view_prize.fxml");
            controller.populateDatas();
        });
    }

    public void showAutoconv() {
        onFx(() -> {
            AutoConvWindow controller = showCustomer("/view_autoconv.fxml");
            controller.populateDatas();
        });
    }

    public void showMultiSubscription() {
        onFx(() -> {
            MultiSubscriptionWindow controller = showPopup("/view_multi_subscription.fxml");
            controller.populateDatas();
            // the rows arrive after the window is shown
            popupStage.sizeToScene();
        });
    }

    public void subscriptionReceived(SubscriptionProduct subscriptionProduct) {
        // Each of the three entry points passes exactly one non-null request.
        showApproving(subscriptionProduct, null, null);
    }

    public void walletReceived(WalletPost walletPost) {
        showApproving(null, walletPost, null);
    }

    public void walletGiftcardReceived(WalletGiftcardPost walletGiftcardPost) {
        showApproving(null, null, walletGiftcardPost);
    }

    /**
     * The approval popup for the one request given.
     */
    private void showApproving(SubscriptionProduct subscriptionProduct, WalletPost walletPost, WalletGiftcardPost walletGiftcardPost) {
        onFx(() -> {
            // showPopup closes any earlier popup, so a new request replaces the one on screen.
            ApprovingWindow controller = showPopup("/view_approving.fxml");
            controller.populateDatas(subscriptionProduct, walletPost, walletGiftcardPost);
        });
    }

    /**
     * With an action pending only the popup closes and the customer window stays; otherwise both
     * close and the idle window returns. The current customer is left to the callers.
     */
    public void close(boolean actionPending) {
        onFx(() -> {
            closePopup();
            if (!actionPending) {
                // closeCustomer records keypadFor first. showIdle then brings back the idle window
                // only if its guard allows.
                closeCustomer();
                showIdle();
            }
        });
    }

    public void updateCoins() {
        // Same as refreshCurrentUserWindow.
        refreshCurrentUserWindow();
    }

    public void refreshCurrentUserWindow() {
        onFx(() -> {
            // The volatile field is read once. A receipt, prize or autoconversion window, or no
            // window at all, is left untouched.
            Object controller = customerController;
            if (controller instanceof CoinsWindow) {
                ((CoinsWindow) controller).refreshUserDatas();
            } else if (controller instanceof UserWindow) {
                ((UserWindow) controller).refreshUserDatas();
            }
        });
    }

    public boolean isUserWindowShowing() {
        // Read from any thread without queueing, so it may not yet reflect window changes still
        // waiting on the JavaFX thread.
        Object controller = customerController;
        return controller instanceof CoinsWindow || controller instanceof UserWindow;
    }

    public void sendUpgradeToTablet() {
        // Serialises a new UpgradeCommand with Gson and publishes it through the realtime handler
        // on the caller's thread.
        AblyHandler.getInstance().publish(new Gson().toJson(new UpgradeCommand()));
    }

    public ReceiptPost getLastReceipt() {
        return lastReceipt;
    }

    public PrizePost getLastPrize() {
        return lastPrize;
    }

    public PromoPost getLastPromo() {
        return lastPromo;
    }

    private void showLogin() {
        // Must run on the JavaFX thread; its callers are start and onFx actions. An existing
        // connecting window is reused and shown again.
        if (loginStage == null) {
            loginStage = window("/view_login.fxml", StageStyle.DECORATED, false);
            loginStage.setTitle("Lorrerio");
            loginStage.setOnCloseRequest(event -> quit());
        }
        loginStage.show();
    }

    /**
     * The idle window comes back once the shop is loaded, when no onboarding, customer window or
     * tablet absence stands in its way; it replaces the connecting window.
     */
    private void showIdle() {
        // Example: the tablet connects before onApplicationStart, so started is false and the
        // connecting window stays. The later onApplicationStart sets started and passes this
        // check.
        if (!started || tabletAway || onboardingStage != null || customerStage != null) {
            return;
        }
        // The connecting window is closed even when the idle window is already showing.
        closeStage(loginStage);
        loginStage = null;
        // Repeated connect events would otherwise open a second idle window.
        if (idleStage != null && idleStage.isShowing()) {
            return;
        }
        FXMLLoader loader = loader("/view_search.fxml");
        idleStage = stageFor(loader.getRoot(), StageStyle.DECORATED, false);
        loader.<SearchWindow>getController().setStage(idleStage);
        idleStage.setTitle("Lorrerio");
        idleStage.setOnCloseRequest(event -> quit());
        idleStage.show();
    }

    /**
     * The generic type is inferred from the caller's assignment. A view whose controller is of a
     * different class fails with ClassCastException there. The customer window is undecorated and
     * always on top, and it replaces the popup, any earlier customer window and the idle window.
     */
    private <T> T showCustomer(String view) {
        closePopup();
        closeCustomer();
        closeStage(idleStage);
        FXMLLoader loader = loader(view);
        Stage stage = stageFor(loader.getRoot(), StageStyle.UNDECORATED, true);
        customerStage = stage;
        customerController = loader.getController();
        // A window closed by itself (its own close request) gives the idle window back.
        stage.setOnHidden(event -> {
            // closeCustomer nulls customerStage before closing. A stage closed by the program, or
            // one already replaced, fails this check, so only a window that hid on its own resets
            // the fields and brings back the idle window.
            if (customerStage == stage) {
                customerStage = null;
                customerController = null;
                showIdle();
            }
        });
        stage.show();
        return loader.getController();
    }

    /**
     * The popup gets no hidden handler. popupStage keeps pointing at it until closePopup or the
     * next popup.
     */
    private <T> T showPopup(String view) {
        closePopup();
        FXMLLoader loader = loader(view);
        popupStage = stageFor(loader.getRoot(), StageStyle.UNDECORATED, true);
        popupStage.show();
        return loader.getController();
    }

    private void closeCustomer() {
        // Both fields are cleared before the stage closes, so its hidden handler sees a different
        // stage and skips showIdle.
        Stage stage = customerStage;
        Object controller = customerController;
        customerStage = null;
        customerController = null;
        // keypadFor changes only when some customer window was open: closing a user window records
        // the current user, and closing any other customer window clears it.
        if (controller != null) {
            keypadFor = controller instanceof UserWindow ? CurrentUser.getInstance() : null;
        }
        if (controller instanceof PrizeWindow) {
            ((PrizeWindow) controller).stopPrizeProgress();
        }
        closeStage(stage);
    }

    private void closePopup() {
        closeStage(popupStage);
        popupStage = null;
    }

    private Stage window(String view, StageStyle style, boolean onTop) {
        return stageFor(loader(view).getRoot(), style, onTop);
    }

    private static Stage stageFor(Parent root, StageStyle style, boolean onTop) {
        Stage stage = new Stage(style);
        stage.setScene(new Scene(root));
        stage.setAlwaysOnTop(onTop);
        return stage;
    }

    /**
     * The view is a class-path resource. The checked IOException is wrapped so the loader can be
     * used inside onFx actions.
     */
    private static FXMLLoader loader(String view) {
        FXMLLoader loader = new FXMLLoader(LorrerioApplication.class.getResource(view));
        try {
            loader.load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return loader;
    }

    private static void closeStage(Stage stage) {
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Closing the connecting, idle or onboarding window by hand ends the program, once the
     * turn-off event has had time to leave.
     */
    private void quit() {
        // DataActionHandler shuts down first. The exit thread then waits three seconds, or less if
        // interrupted, stops the HTTP server without waiting for open exchanges, and ends the JVM.
        // Platform.exit stops JavaFX at once.
        DataActionHandler.getInstance().shutDown();
        Thread exit = new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
                // exit now
            }
            if (httpServer != null) {
                httpServer.stop(0);
            }
            System.exit(0);
        }, "exit");
        exit.start();
        Platform.exit();
    }

    private static void onFx(Runnable action) {
        // On the JavaFX thread the action runs inline. Otherwise runLater queues it, and queued
        // actions run in the order they were queued. An inline action can run ahead of actions
        // queued earlier from other threads.
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }
}
