/*
 * Controller for the window shown after a prize or promotion is redeemed. populateDatas fills the
 * user's counters, avatar and short name from CurrentUser, describes either the last prize (looked
 * up by product id) or the last promotion, wires the buttons and starts an auto-close countdown.
 * Every exit except anotherReceipt clears CurrentUser and closes the window through
 * LorrerioApplication; anotherReceipt reopens the coins window and publishes a CloseTransaction
 * instead. populateDatas must run once the view is in a Stage, because the drag setup reads the
 * window from the scene.
 */
package com.lorrerio.attivitapp_desktop.ui;

import com.google.gson.Gson;
import com.lorrerio.attivitapp_desktop.LorrerioApplication;
import com.lorrerio.attivitapp_desktop.comunications.AblyHandler;
import com.lorrerio.attivitapp_desktop.model.CloseTransaction;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.PrizeCancelled;
import com.lorrerio.attivitapp_desktop.model.Product;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class PrizeWindow {

    @FXML
    private Text receipt_text;

    @FXML
    private Text prize_text;

    @FXML
    private Text coin_text;

    @FXML
    private Text prize_desc_text;

    @FXML
    private Text prize_desc_text2;

    @FXML
    private ImageView user_image;

    @FXML
    private Text user_name;

    @FXML
    private Button ok_button;

    @FXML
    private Button cancel_button;

    @FXML
    private Button receipt_button;

    @FXML
    private ProgressBar progress_prize;

    @FXML
    private AnchorPane anchorpane;

    /**
     * Difference between the stage's top-left corner and the pointer's screen position, captured
     * on press and reapplied while dragging.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    /**
     * Window this view lives in, looked up from the scene when dragging is set up.
     */
    private Stage primaryStage;

    /**
     * Countdown thread created by setClose and kept so that stopPrizeProgress can interrupt it.
     */
    private Thread progressThread;

    // Initialize method (optional, can be left empty if no initial setup is needed)
    @FXML
    private void initialize() {
    }


    // Method to populate the fields (if you need to set data from outside the controller)
    public void populateDatas() {
        // Populate receipts count
        receipt_text.setText(CurrentUser.getInstance().getReceipts_counter() + "");

        // Populate prizes count
        prize_text.setText(CurrentUser.getInstance().getPrizes_counter() + "");

        // Populate coins count
        coin_text.setText(CurrentUser.getInstance().getShop_coins() + "");

        // Populate user avatar
        user_image.setImage(new Image(CurrentUser.getInstance().getAvatar_url()));

        // Populate user name
        user_name.setText(CurrentUser.getInstance().getFirst_name() + (CurrentUser.getInstance().getLast_name().isEmpty() ? "" : " " + CurrentUser.getInstance().getLast_name().substring(0, 1) + "."));

        // A non-null product id on the last prize selects the prize layout; null falls through to
        // the last promotion, which is then expected to carry a product.
        String product_id = LorrerioApplication.getInstance().getLastPrize().getProduct_id();
        if (product_id != null) {
            // The list that includes hidden prizes is searched, so a redeemed prize that is no
            // longer shown still resolves; only the first id match is used, and with no match the
            // description texts keep whatever they held.
            for (Product prize : CurrentShop.getInstance().getShop_prizesWithNotVisible()) {
                if (prize.getId().equals(product_id)) {
                    prize_desc_text.setText(CurrentUser.getInstance().getFirst_name() + " ha ritirato il premio:");
                    prize_desc_text2.setText(prize.getName());
                    break;
                }
            }
            // Cancelling is offered only for prizes; the promotion branch hides the button.
            cancel_button.setVisible(true);
        }
        else {
            Product promoProduct = LorrerioApplication.getInstance().getLastPromo().getProduct();
            prize_desc_text.setText(CurrentUser.getInstance().getFirst_name() + " ha ritirato la promozione:");
            prize_desc_text2.setText(promoProduct.getName());
            cancel_button.setVisible(false);
        }

        // Started before the handlers are wired, so the countdown runs from the moment the data is
        // shown.
        setClose();

        // Each button gets separate mouse and touch handlers with identical actions, so the window
        // responds to either kind of input.
        ok_button.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                CurrentUser.setNull();
                LorrerioApplication.getInstance().close(false);
            }

        });

        ok_button.setOnTouchPressed(new EventHandler<TouchEvent>() {
            @Override
            public void handle(TouchEvent touchEvent) {
                CurrentUser.setNull();
                LorrerioApplication.getInstance().close(false);
            }
        });

        receipt_button.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                anotherReceipt();
            }

        });

        receipt_button.setOnTouchPressed(new EventHandler<TouchEvent>() {
            @Override
            public void handle(TouchEvent touchEvent) {
                anotherReceipt();
            }
        });

        cancel_button.setOnTouchPressed(new EventHandler<TouchEvent>() {
            @Override
            public void handle(TouchEvent touchEvent) {
                // Cancellation first announces the prize over Ably as a PrizeCancelled JSON
                // message, then asks the server to delete the gift, and only then drops the user
                // and closes the window.
                AblyHandler.getInstance().publish(new Gson().toJson(new PrizeCancelled(LorrerioApplication.getInstance().getLastPrize())));
                RestClient.getInstance().postDeleteGift();
                CurrentUser.setNull();
                LorrerioApplication.getInstance().close(false);
            }
        });

        cancel_button.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                AblyHandler.getInstance().publish(new Gson().toJson(new PrizeCancelled(LorrerioApplication.getInstance().getLastPrize())));
                RestClient.getInstance().postDeleteGift();
                CurrentUser.setNull();
                LorrerioApplication.getInstance().close(false);
            }
        });

        handleDraggable();
    }

    /**
     * Unlike the other exits, this one keeps the current user, so the reopened coins window can
     * register another receipt for the same person; the CloseTransaction(true) message is
     * published afterwards.
     */
    private void anotherReceipt(){
        LorrerioApplication.getInstance().close(false);
        LorrerioApplication.getInstance().showCoins();
        AblyHandler.getInstance().publish(new Gson().toJson(new CloseTransaction(true)));
    }

    private void setClose() {
        // Background countdown that advances progress_prize by 0.008 every 250 ms while progress
        // is at most 1.0. That is about 126 steps, roughly 31 seconds, after which it clears
        // CurrentUser and closes the window.
        progressThread = new Thread(new Runnable() {
            double progress = 0.0;
            @Override
            public void run() {
                try {
                    while (progress <= 1.0) {
                        progress_prize.setProgress(progress);
                        progress += 0.008;
                        Thread.sleep(250);
                    }
                    CurrentUser.setNull();
                    LorrerioApplication.getInstance().close(false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        progressThread.start();
    }

    private void handleDraggable() {
        // Ottieni la finestra primaria
        primaryStage = (Stage) anchorpane.getScene().getWindow();

        // Imposta l'evento per il drag e drop
        anchorpane.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Example: a stage at x=100 and a press at screen x=130 give xOffset=-30. Dragging
                // the pointer to 200 then places the stage at 170, so the window keeps its grip
                // point.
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

        anchorpane.getScene().setCursor(Cursor.HAND);
    }

    /**
     * Cancels the auto-close countdown. It does nothing before setClose has created the thread,
     * and has no effect once the countdown has finished.
     */
    public void stopPrizeProgress(){
        if (progressThread != null)
            progressThread.interrupt();
    }
}
