/*
 * Controller for the window that shows a checked-in customer. populateDatas fills the counters,
 * avatar, short name and VIP badge from CurrentUser; on a qualifying first check-in it also posts
 * the shop's first-visit receipt and publishes the result over Ably. refreshUserDatas repeats only
 * the display part, so it can run again without sending another receipt. Clicking the view hands
 * over to the coins window.
 */
package com.lorrerio.attivitapp_desktop.ui;

import com.google.gson.Gson;
import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.LorrerioApplication;
import com.lorrerio.attivitapp_desktop.comunications.AblyHandler;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.GenericCallback;
import com.lorrerio.attivitapp_desktop.model.ReceiptPost;
import com.lorrerio.attivitapp_desktop.model.ReceiptResponse;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

public class UserWindow {

    @FXML
    private Text receipt_text;

    @FXML
    private Text prize_text;

    @FXML
    private Text coin_text;

    @FXML
    private ImageView user_image;

    @FXML
    private Text user_name;

    @FXML
    private Pane user_label;

    // Initialize method (optional, can be left empty if no initial setup is needed)
    @FXML
    private void initialize() {
    }

    /**
     * Bound from the FXML; closes this window before showing the coins entry window.
     */
    @FXML
    private void click(){
        // Chiude la finestra corrente e mostra quella dei coin
        LorrerioApplication.getInstance().close(false);
        LorrerioApplication.getInstance().showCoins();
    }

    // Method to populate the fields (if you need to set data from outside the controller)
    public void populateDatas() {
        CurrentUser user = CurrentUser.getInstance();
        receipt_text.setText(user.getReceipts_counter() + "");
        prize_text.setText(user.getPrizes_counter() + "");
        coin_text.setText(user.getShop_coins() + "");
        user_image.setImage(new Image(user.getAvatar_url()));
        // Shows the first name plus the last name's initial and a period, or the first name alone
        // when the last name is empty.
        user_name.setText(user.getFirst_name() + (user.getLast_name().isEmpty() ? "" : " " + user.getLast_name().substring(0,1) +"."));
        user_label.setVisible(user.is_vip());

        // A first check-in qualifies unless the user just registered; having been received from
        // the tablet overrides the just-registered case.
        if (user.isFirst_time_checkin() && (!user.isJustRegistered() || user.isReceived_from_tablet())) {
            // The shop must have its first-visit bonus enabled; otherwise nothing is posted, but
            // the flags below are still cleared.
            if (CurrentShop.getInstance().isIs_first_time_checkin()) {
                String pass_content = null;
                if (user.getPass_object() != null)
                    pass_content = user.getPass_object().getPass_content();
                ReceiptPost receipt = new ReceiptPost(
                        user.getId(),
                        CurrentShop.getInstance().getFirst_time_amount(),
                        user.getPass(),
                        pass_content,
                        user.isFrom_qr_code(),
                        true,
                        user.isFrom_scan(),
                        user.isFrom_numpad(),
                        user.isFrom_search());
                user.setJustRegistered(false);
                // The receipt carries the shop's first-time amount and the user's origin flags.
                RestClient.getInstance().postReceipts(receipt, new GenericCallback<ReceiptResponse>() {
                    @Override
                    public void success(ReceiptResponse object) {
                        Logger.info("First Receipt success");
                        // The Ably message is built from values read when the response arrives,
                        // the user's current shop coins and the first-time amount, not from the
                        // response object.
                        ReceiptResponse receiptResponse = new ReceiptResponse(CurrentUser.getInstance().getShop_coins(), CurrentShop.getInstance().getFirst_time_amount(), true);
                        AblyHandler.getInstance().publish(new Gson().toJson(receiptResponse));
                    }

                    @Override
                    public void failure(Integer error_code) {
                        // A failed post is only logged; the flags below are cleared anyway, so a
                        // later populateDatas does not retry the bonus.
                        Logger.info("Receipt failure");
                    }
                });
            }
            // Reset in every qualifying case, so calling populateDatas again for the same
            // CurrentUser does not repeat the first-visit logic.
            user.setFirst_time_checkin(false);
            user.setJustRegistered(false);
        }
    }

    public void refreshUserDatas() {
        CurrentUser user = CurrentUser.getInstance();
        receipt_text.setText(user.getReceipts_counter() + "");
        prize_text.setText(user.getPrizes_counter() + "");
        coin_text.setText(user.getShop_coins() + "");
        user_image.setImage(new Image(user.getAvatar_url()));
        user_name.setText(user.getFirst_name() + (user.getLast_name().isEmpty() ? "" : " " + user.getLast_name().substring(0,1) +"."));
        user_label.setVisible(user.is_vip());
    }
}
