/*
 * Shows a confirmation popup for one pending request (a subscription, a wallet top-up or a gift
 * card), lets the operator confirm or cancel it, and reports the outcome as JSON through
 * AblyHandler. populateDatas must be called after the FXML is loaded and the pane sits in a scene,
 * because it reads the window from that scene. Confirming a subscription or wallet request posts
 * it through RestClient and publishes the result on success. A gift card is only published, and
 * cancelling publishes a GenericError. The alreadyClosed flag is shared by every handler and the
 * 40-second timer, so the timer leaves the window alone once a handler has closed it.
 */
package com.lorrerio.attivitapp_desktop.ui;

import com.google.gson.Gson;
import com.lorrerio.attivitapp_desktop.LorrerioApplication;
import com.lorrerio.attivitapp_desktop.comunications.AblyHandler;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.GenericCallback;
import com.lorrerio.attivitapp_desktop.model.GenericError;
import com.lorrerio.attivitapp_desktop.model.SubscriptionProduct;
import com.lorrerio.attivitapp_desktop.model.SubscriptionProductPost;
import com.lorrerio.attivitapp_desktop.model.WalletGiftcardPost;
import com.lorrerio.attivitapp_desktop.model.WalletPost;
import com.lorrerio.attivitapp_desktop.model.WalletUser;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ApprovingWindow {


    @FXML
    private Pane button_confirm_pane;

    @FXML
    private Button button_confirm;

    @FXML
    private ProgressIndicator approving_progress;

    @FXML
    private Button cancel_button;

    @FXML
    private Text approving_text;

    @FXML
    private AnchorPane anchorpane;


    private double xOffset = 0;
    private double yOffset = 0;
    private Stage primaryStage;
    /**
     * Set by every confirm and cancel path that closes the window, and read by the timeout
     * continuation so it skips closing it; a failure leaves the closing to the timer.
     */
    private boolean alreadyClosed = false;

    @FXML
    private void initialize() {


    }

    /**
     * Normally exactly one argument is non-null. If several are, the label shows the last one set
     * (gift card over wallet over subscription), while the confirm handler acts on the first in
     * the order sp, wp, wgp.
     */
    public void populateDatas(SubscriptionProduct sp, WalletPost wp, WalletGiftcardPost wgp) {

        // Read here rather than in initialize, because during FXML injection the root is not yet
        // attached to a scene and getScene() returns null.
        primaryStage = (Stage) anchorpane.getScene().getWindow();
        handleDraggable();

        if(sp != null)
            approving_text.setText(CurrentUser.getInstance().getFirst_name() + " richiede abbonamento\n" + sp.getName());
        if(wp != null)
            approving_text.setText(String.format("Richiesta Ricarica Wallet di %d€",wp.getAmount()));
        if(wgp != null)
            approving_text.setText(String.format("%s vuole acquistare una GiftCard da %d€",CurrentUser.getInstance().getFirst_name(),wgp.getAmount()));


        //close after 40 seconds
        delay(40_000, () -> {
            if(!alreadyClosed)
                LorrerioApplication.getInstance().close(true);
        });

        // The popup starts with the spinner shown; now that the text is filled, the spinner gives
        // way to the two action buttons.
        approving_progress.setVisible(false);
        button_confirm.setVisible(true);
        cancel_button.setVisible(true);
        button_confirm.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Both buttons are hidden while the request is in flight, so the same request
                // cannot be sent twice.
                approving_progress.setVisible(true);
                button_confirm.setVisible(false);
                cancel_button.setVisible(false);
                if(sp != null){
                    SubscriptionProductPost subPP = new SubscriptionProductPost(sp.getId());
                    // On success the window closes, the posted SubscriptionProductPost (not the
                    // server reply) is published, its id is added to CurrentUser, and the coin
                    // display is refreshed. On failure only an error payload is published, and the
                    // 40-second timer closes the window.
                    RestClient.getInstance().postSubscription(subPP, new GenericCallback<GenericError>() {
                        @Override
                        public void success(GenericError object) {
                            LorrerioApplication.getInstance().close(true);
                            alreadyClosed = true;
                            AblyHandler.getInstance().publish(new Gson().toJson(subPP));
                            CurrentUser.getInstance().addNewSubscription_products(subPP.getSubscription_id());
                            LorrerioApplication.getInstance().updateCoins();
                        }

                        @Override
                        public void failure(Integer error_code) {
                            AblyHandler.getInstance().publish(new Gson().toJson(new GenericError(true)));
                        }
                    });
                }else if(wp != null){
                    // Unlike the subscription branch, success publishes the WalletUser returned by
                    // the server and copies its balance and expiry into CurrentUser.
                    RestClient.getInstance().postWallet(wp, new GenericCallback<WalletUser>() {
                        @Override
                        public void success(WalletUser wu) {
                            LorrerioApplication.getInstance().close(true);
                            alreadyClosed = true;
                            AblyHandler.getInstance().publish(new Gson().toJson(wu));
                            CurrentUser.getInstance().addNewOrUpdateWallet(wu.getCurrent_balance(), wu.getExpire_atString());
                            LorrerioApplication.getInstance().updateCoins();
                        }

                        @Override
                        public void failure(Integer error_code) {
                            approving_text.setText("Errore");
                            AblyHandler.getInstance().publish(new Gson().toJson(new GenericError(true)));
                        }
                    });
                }else if(wgp != null){
                    // A gift card makes no REST call; the request object itself is published and
                    // the window closes at once.
                    AblyHandler.getInstance().publish(new Gson().toJson(wgp));
                    LorrerioApplication.getInstance().close(true);
                    LorrerioApplication.getInstance().updateCoins();
                    alreadyClosed = true;
                }
            }
        });


        cancel_button.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {

                // Cancelling publishes the same GenericError(true) payload used by the failure
                // paths.
                LorrerioApplication.getInstance().close(true);
                alreadyClosed = true;
                AblyHandler.getInstance().publish(new Gson().toJson(new GenericError(true)));
            }
        });


    }


    /**
     * Sleeps on a fresh background thread so the FX thread is not blocked, then runs the
     * continuation on the FX thread. An interrupt is swallowed, so the Task still succeeds and the
     * continuation runs early.
     */
    public static void delay(long millis, Runnable continuation) {
        Task<Void> sleeper = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try { Thread.sleep(millis); }
                catch (InterruptedException e) { }
                return null;
            }
        };
        sleeper.setOnSucceeded(event -> continuation.run());
        new Thread(sleeper).start();
    }


    /**
     * A press stores the offset from the pointer to the window origin, and each drag adds it back
     * so the grab point stays under the pointer. For example, with the window at x=100 and a press
     * at screen x=130, xOffset is -30; dragging to 200 moves the window to 170.
     */
    private void handleDraggable() {
        anchorpane.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                xOffset = primaryStage.getX() - event.getScreenX();
                yOffset = primaryStage.getY() - event.getScreenY();
            }
        });

        anchorpane.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                primaryStage.setX(event.getScreenX() + xOffset);
                primaryStage.setY(event.getScreenY() + yOffset);
            }
        });

        anchorpane.getScene().setCursor(Cursor.HAND); //Change cursor to hand
    }



}
