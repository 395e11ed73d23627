/*
 * Controller for the confirmation shown after a receipt is credited. populateDatas reads the last
 * ReceiptPost from LorrerioApplication, computes base and bonus coins, fills the receipt and
 * wallet lines, then makes the window draggable. The stage is looked up from the scene inside
 * populateDatas, so it must run once the view is already shown in a Stage.
 */
package com.lorrerio.attivitapp_desktop.ui;

import com.lorrerio.attivitapp_desktop.LorrerioApplication;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.ReceiptPost;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ReceiptWindow {

    @FXML
    private Text receipt_text;

    @FXML
    private Text wallet_text;

    @FXML
    private AnchorPane anchorpane;

    private double xOffset = 0;
    private double yOffset = 0;
    private Stage primaryStage;

    // Initialize method (optional, can be left empty if no initial setup is needed)
    @FXML
    private void initialize() {

    }

    private void handleDraggable() {
        // Imposta l'evento per il drag e drop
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

        anchorpane.getScene().setCursor(Cursor.HAND);
    }

    public void populateDatas() {
        ReceiptPost lastReceipt = LorrerioApplication.getInstance().getLastReceipt();

        // Base coins are ten per currency unit, truncated: an amount of 12.35 gives 123.
        int coins = (int)(lastReceipt.getAmount() * 10);
        int extra_coins = 0;

        if (lastReceipt.getAddition() != null)
            extra_coins += lastReceipt.getAddition().intValue();

        // A multiplier replaces any addition rather than adding to it: 123 coins with a multiplier
        // of 1.5 give 184.5 - 123 = 61.5, stored as 61 extra.
        if (lastReceipt.getMultiplier() != null)
            extra_coins = (int) ((coins * lastReceipt.getMultiplier()) - coins);

        receipt_text.setText("Hai accreditato a " + CurrentUser.getInstance().getFirst_name() + " " + coins);

        if (lastReceipt.getWallet_amount() != null)
            wallet_text.setText("e scalato " + lastReceipt.getWallet_amount() + "€ dal Wallet");
        else
            wallet_text.setVisible(false);

        // The bonus is appended as "(+61)" only when positive, so a multiplier of 1 or below shows
        // nothing extra.
        if (extra_coins > 0) {
            receipt_text.setText(receipt_text.getText() + "(+" + extra_coins + ")");
        }
        // Must be set before handleDraggable, whose handlers read primaryStage on every press and
        // drag.
        primaryStage = (Stage) anchorpane.getScene().getWindow();

        handleDraggable();
    }
}
