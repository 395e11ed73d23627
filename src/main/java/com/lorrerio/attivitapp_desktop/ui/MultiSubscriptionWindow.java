/*
 * Lists the current user's subscriptions that match the shop's products, one loaded row each, and
 * lets the operator use one item of a subscription by posting a receipt. populateDatas clears old
 * rows, keeping the vbox's last child, then calls loadFxml for each match, which inserts rows
 * above that child. A successful receipt updates the user's counts, publishes the response through
 * AblyHandler and refreshes the remaining count. Users with benefits disallowed get no active
 * button, and an event is posted instead.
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
import com.lorrerio.attivitapp_desktop.model.SubscriptionProduct;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import java.io.IOException;
import java.util.List;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class MultiSubscriptionWindow {

    @FXML
    private VBox vbox;
    @FXML
    private ProgressIndicator scale_subscription_spinner;
    @FXML
    private Button exit;

    /**
     * Captured in populateDatas and used by the receipt handlers built in loadFxml, so
     * populateDatas must run before any row is clicked.
     */
    private CurrentUser user;

    private double xOffset = 0;
    private double yOffset = 0;
    private Stage primaryStage;



    @FXML
    private void initialize() {

        // Initialize your logic here: all @FXML variables will have been injected



    }

    public void populateDatas() {

        primaryStage = (Stage) vbox.getScene().getWindow();
        user = CurrentUser.getInstance();

        handleDraggable();


        exit.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                LorrerioApplication.getInstance().close(true);

            }
        });


        List<CurrentUser.SubscriptionProductUser> userSubProds = user.getSubscription_products();
        List<SubscriptionProduct> matchingSUbs = CurrentShop.getInstance().getMatchingSubscription_products(userSubProds);


        // Removes every child except the last one. With 4 children, remove(0,3) drops indexes 0–2.
        // An empty vbox would give remove(0,-1) and throw.
        vbox.getChildren().remove(0,vbox.getChildren().size()-1);
        for(SubscriptionProduct sp : matchingSUbs)
            loadFxml(sp);

    }


    /**
     * Handle the draggable window.
     */
    private void handleDraggable() {



        vbox.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                xOffset = primaryStage.getX() - event.getScreenX();
                yOffset = primaryStage.getY() - event.getScreenY();
            }
        });

        vbox.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                primaryStage.setX(event.getScreenX() + xOffset);
                primaryStage.setY(event.getScreenY() + yOffset);
            }
        });

        vbox.getScene().setCursor(Cursor.HAND); //Change cursor to hand
    }

    /**
     * Each row is inserted just before the vbox's last child, so the rows stay above the preserved
     * node in load order.
     */
    public void loadFxml(final SubscriptionProduct subProd){
        try {
            Pane newLoadedPane = FXMLLoader.load(getClass().getResource("/view_subscription.fxml"));


            vbox.getChildren().add(vbox.getChildren().size()-1, newLoadedPane);

            Text subscription_name = (Text)newLoadedPane.lookup("#subscription_name");
            Text subscription_item_count = (Text)newLoadedPane.lookup("#subscription_item_count");
            ImageView subscription_image = (ImageView) newLoadedPane.lookup("#subscription_image");
            Button scale_subscription = (Button) newLoadedPane.lookup("#scale_subscription");

            // Searches the user's subscriptions for this product's id; if several entries share
            // the id, the last one wins.
            CurrentUser.SubscriptionProductUser userSubProd = null;

            for(CurrentUser.SubscriptionProductUser spu : CurrentUser.getInstance().getSubscription_products()){
                if(spu.getSubscription_id().equals(subProd.getId()))
                    userSubProd = spu;

            }

            // The remaining count is shown only when a user entry was found. For example, a
            // quantity of 10 with 3 already used shows "7 rimanenti".
            if(subProd != null && userSubProd != null){
                int remaining = subProd.getQuantity()-userSubProd.getQuantity_get();
                subscription_item_count.setText(String.valueOf(remaining)+" rimanenti");
            }

            subscription_image.setImage(new Image(subProd.getImage_url()));
            subscription_name.setText(subProd.getName());

            subscription_item_count.setOnMouseClicked(event -> {
                subscription_item_count.setVisible(false);
            });
            // With benefits disallowed, the button gets no handler, and one benefits_disallawed
            // event is posted per row loaded.
            if(!CurrentUser.getInstance().isBenefits_disallawed()) {

                final CurrentUser.SubscriptionProductUser finalUserSubProd = userSubProd;
                scale_subscription.setOnMouseClicked(event -> {

                    scale_subscription_spinner.setVisible(true);
                    exit.setVisible(false);

                    // Without a pass object, null is sent as the pass content.
                    String pass_content = user.getPass_object() != null ? user.getPass_object().getPass_content() : null;

                    // The receipt amount is the product's coins divided by ten as a double, so 25
                    // coins gives 2.5.
                    ReceiptPost receipt = new ReceiptPost(user.getId(),
                            subProd.getCoins_per_product().intValue() / 10.0, user.getPass(),
                            pass_content, user.isFrom_qr_code(), false, user.isFrom_scan(),
                            user.isFrom_numpad(),
                            user.isFrom_search()
                    );

                    receipt.setSubscription_id(subProd.getId());

                    RestClient.getInstance().postReceipts(receipt, new GenericCallback<ReceiptResponse>() {
                        @Override
                        public void success(ReceiptResponse object) {

                            // The user entry is updated before remaining is recomputed, so the
                            // label and the hide check use the new count.
                            finalUserSubProd.addQuantity(subProd.getQuantity());
                            // The response is tagged with the subscription id before publishing,
                            // so listeners know which subscription was used.
                            object.setSubscription_id(subProd.getId());
                            AblyHandler.getInstance().publish(new Gson().toJson(object));
                            int remaining = subProd.getQuantity()-finalUserSubProd.getQuantity_get();
                            subscription_item_count.setText(String.valueOf(remaining)+" rimanenti");

                            scale_subscription_spinner.setVisible(false);
                            exit.setVisible(true);

                            // The button is hidden only when exactly zero remain.
                            if(remaining == 0)
                                scale_subscription.setVisible(false);
                        }

                        // On failure only the spinner and exit button are restored; the label and
                        // counts stay as they were.
                        @Override
                        public void failure(Integer error_code) {

                            scale_subscription_spinner.setVisible(false);
                            exit.setVisible(true);

                        }
                    });

                });
            }else{

                com.lorrerio.attivitapp_desktop.model.Event event = new com.lorrerio.attivitapp_desktop.model.Event(
                        com.lorrerio.attivitapp_desktop.model.Event.TYPE.benefits_disallawed.name(),
                        com.lorrerio.attivitapp_desktop.model.Event.VALUE.subscription.name(), "user", user.getId());
                RestClient.getInstance().postEvent(event);

            }


        } catch (IOException e) {
            // If the FXML fails to load, the exception is only logged and no row is added.
            Logger.info("e=" +e);
        }



    }


}
