/*
 * Drives a step-by-step kiosk onboarding as the JavaFX controller of five stacked panes, and
 * showStep keeps exactly one of them visible and managed. The flow goes from welcome to an admin
 * lookup by email or phone through RestClient. It then shows one card per returned shop and a
 * six-cell code entry, where the code is sent on request and verified once the last cell is
 * filled. A completion pane then waits for presence confirmation before handing control back to
 * LorrerioApplication. REST callbacks return through Platform.runLater before touching controls
 * or busy flags, and login and selectedShop are set by earlier steps and read by every later
 * request.
 */
package com.lorrerio.attivitapp_desktop.ui;

import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.LorrerioApplication;
import com.lorrerio.attivitapp_desktop.comunications.AblyHandler;
import com.lorrerio.attivitapp_desktop.model.CurrentDevice;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.DeliverPairingCodeResponse;
import com.lorrerio.attivitapp_desktop.model.DevicePairingRequestResponse;
import com.lorrerio.attivitapp_desktop.model.FixedShop;
import com.lorrerio.attivitapp_desktop.model.GenericCallback;
import com.lorrerio.attivitapp_desktop.model.LoginUser;
import com.lorrerio.attivitapp_desktop.model.Token;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class OtpOnboardingWindow implements Initializable {

    /**
     * Three minutes counted from lastDeliverAt; while they run, updateCooldown keeps the resend
     * button disabled and shows the time left.
     */
    private static final long RESEND_COOLDOWN_MILLIS = 180_000L;
    // Breve pausa prima di chiudere l'onboarding dopo che il pairing è confermato.
    private static final long NEWLY_PAIRED_DELAY_MILLIS = 1_000L;
    /**
     * Shared by the cover fit width, the cover clip, the name and address labels and the card
     * itself, so all of them line up.
     */
    private static final double SHOP_CARD_WIDTH = 300;
    /**
     * Used both as the clip height and as the height of the band that centerCropVertically keeps.
     */
    private static final double SHOP_CARD_IMAGE_HEIGHT = 150;
    /**
     * Base text of the resend button; updateCooldown appends the remaining m:ss to it during the
     * cooldown.
     */
    private static final String RESEND_BUTTON_TEXT = "\u2709\ufe0f Invia codice via email e telefono";

    @FXML private VBox welcomePane;
    @FXML private VBox loginPane;
    @FXML private TextField loginField;
    @FXML private Label loginErrorLabel;
    @FXML private ProgressIndicator loginProgress;
    @FXML private Button findAdminButton;

    @FXML private VBox shopPane;
    @FXML private Text shopTitleText;
    @FXML private Text shopDescText;
    @FXML private VBox shopListBox;
    @FXML private Label shopErrorLabel;

    @FXML private VBox otpPane;
    @FXML private Text partnerLink;
    @FXML private TextField otpBox1;
    @FXML private TextField otpBox2;
    @FXML private TextField otpBox3;
    @FXML private TextField otpBox4;
    @FXML private TextField otpBox5;
    @FXML private TextField otpBox6;
    @FXML private Label otpErrorLabel;
    @FXML private ProgressIndicator otpProgress;
    @FXML private Button resendButton;

    @FXML private VBox completionPane;
    @FXML private ImageView completionLogo;
    @FXML private Label completionShopLabel;
    @FXML private Label completionDeviceLabel;

    /**
     * Filled by setupOtpBoxes in on-screen order, so position i holds the i-th digit of the code
     * that verifyOtp receives.
     */
    private TextField[] otpBoxes;
    private String login;
    private FixedShop selectedShop;
    /**
     * Wall-clock millis of the last successful delivery. Null means no code has been sent since
     * the shop was chosen, and updateCooldown treats that as no cooldown.
     */
    private Long lastDeliverAt;
    private Timeline cooldownTimeline;
    private RotateTransition completionLogoRotation;
    /**
     * Busy flags that make a repeated click or trigger return early while the matching request is
     * in flight; each is reset only in its callback.
     */
    private boolean findingAdmin;
    private boolean deliveringCode;
    private boolean verifyingCode;
    private boolean finishScheduled;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Starts on the welcome pane; onStartOnboarding is the only way forward from it.
        showStep(welcomePane);
        setupOtpBoxes();
        // The link opens the partner site in the system browser when the desktop supports
        // browsing; otherwise the click has no effect.
        partnerLink.setOnMouseClicked(e -> {
            // Apro il browser in un thread a parte per non bloccare la UI mentre esegue l'apertura
            new Thread(()->{
                // Both checks are needed, because a platform can support Desktop without
                // supporting the BROWSE action.
                if (Desktop.isDesktopSupported() &&
                        Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    try {
                        Desktop.getDesktop().browse(new URI("https://partner.shop-platform.example"));
                    } catch (IOException | URISyntaxException ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        });
    }

    private void setupOtpBoxes() {
        otpBoxes = new TextField[]{otpBox1, otpBox2, otpBox3, otpBox4, otpBox5, otpBox6};
        for (int i = 0; i < otpBoxes.length; i++) {
            int index = i;
            TextField box = otpBoxes[i];
            // Each cell accepts at most one digit, except that a multi-digit insert such as a
            // paste is spread across the cells.
            box.setTextFormatter(new TextFormatter<>(change -> {
                String pasted = change.getText();
                // A pure-digit insert longer than one character is rejected here and replayed
                // later by distributePastedCode, so the cells change only after this change has
                // been discarded.
                if (pasted != null && pasted.length() > 1 && pasted.matches("[0-9]+")) {
                    Platform.runLater(() -> distributePastedCode(index, pasted));
                    return null;
                }
                String newText = change.getControlNewText();
                // Accepts deletion (empty result) or a single digit. Typing into a cell that
                // already holds a digit gives two characters, and that change is rejected.
                if (newText.isEmpty() || newText.matches("[0-9]")) {
                    return change;
                }
                return null;
            }));
            // Fires on every accepted one-character value, including those written by
            // distributePastedCode, so a paste moves the focus cell by cell.
            box.textProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == null || newValue.length() != 1) {
                    return;
                }
                if (index < otpBoxes.length - 1) {
                    otpBoxes[index + 1].requestFocus();
                } else {
                    // Filling the last cell submits the joined cells to verifyOtp.
                    verifyOtp(currentOtpCode());
                }
            });
            box.setOnKeyPressed(e -> {
                // Backspace in an already empty cell goes back one cell and deletes that cell's
                // digit, so repeated backspaces walk left through the code.
                if (e.getCode() == KeyCode.BACK_SPACE && box.getText().isEmpty() && index > 0) {
                    otpBoxes[index - 1].clear();
                    otpBoxes[index - 1].requestFocus();
                }
            });
        }
    }

    private void distributePastedCode(int pasteIndex, String digits) {
        // A paste of six or more digits always starts at the first cell, while a shorter one
        // starts at the cell it was pasted into. For example, "123" pasted in cell index 2 fills
        // cells 2, 3 and 4 and focuses cell 5, and "12345678" fills all six cells and ignores
        // "78".
        int startIndex = digits.length() >= otpBoxes.length ? 0 : pasteIndex;
        int i = startIndex;
        for (int idx = 0; idx < digits.length() && i < otpBoxes.length; idx++, i++) {
            otpBoxes[i].setText(String.valueOf(digits.charAt(idx)));
        }
        // Focus moves to the cell after the last written one, and is left alone when the paste
        // reached the end.
        if (i < otpBoxes.length) {
            otpBoxes[i].requestFocus();
        }
    }

    /**
     * Cells are joined in order without separators, so empty cells make the result shorter than
     * six characters.
     */
    private String currentOtpCode() {
        StringBuilder code = new StringBuilder();
        for (TextField box : otpBoxes) {
            code.append(box.getText());
        }
        return code.toString();
    }

    // onlyLastBox=true svuota solo l'ultima cella e le dà il focus;
    // false svuota tutte le celle e riporta il focus sulla prima.
    private void clearOtpBoxes(boolean onlyLastBox) {
        if (onlyLastBox) {
            otpBoxes[otpBoxes.length - 1].clear();
            otpBoxes[otpBoxes.length - 1].requestFocus();
        } else {
            for (TextField box : otpBoxes) {
                box.clear();
            }
            otpBoxes[0].requestFocus();
        }
    }

    private void setOtpBoxesDisabled(boolean disabled) {
        for (TextField box : otpBoxes) {
            box.setDisable(disabled);
        }
    }

    @FXML
    private void onStartOnboarding(ActionEvent event) {
        // Shows the login pane.
        showStep(loginPane);
    }

    @FXML
    private void onFindAdmin(ActionEvent event) {
        if (findingAdmin) {
            return;
        }
        // A null field counts as empty and surrounding spaces are dropped, so "  " is rejected
        // with a prompt and no request is sent.
        String value = loginField.getText() == null ? "" : loginField.getText().trim();
        if (value.isEmpty()) {
            loginErrorLabel.setText("Inserisci email o telefono.");
            return;
        }
        // Kept for the pairing, delivery and authentication requests of the later steps.
        login = value;
        findingAdmin = true;
        loginErrorLabel.setText("");
        findAdminButton.setDisable(true);
        loginProgress.setVisible(true);
        loginProgress.setManaged(true);
        // Controls are locked and the spinner is shown until one of the two callbacks below
        // restores them.
        RestClient.getInstance().findAdmin(login, new GenericCallback<LoginUser>() {
            @Override
            public void success(LoginUser user) {
                Platform.runLater(() -> {
                    findingAdmin = false;
                    loginProgress.setVisible(false);
                    loginProgress.setManaged(false);
                    findAdminButton.setDisable(false);
                    List<FixedShop> shops = user.getShops();
                    // A found user without shops stays on the login pane with an error, because
                    // there would be nothing to pick.
                    if (shops == null || shops.isEmpty()) {
                        loginErrorLabel.setText("C'è stato un errore con il login, il profilo esiste, ma ha i permessi necessari. Inserisci le credenziali corrette o contatta l'assistenza");
                        return;
                    }
                    populateShops(shops);
                    showStep(shopPane);
                });
            }

            @Override
            public void failure(Integer error_code) {
                Platform.runLater(() -> {
                    findingAdmin = false;
                    loginProgress.setVisible(false);
                    loginProgress.setManaged(false);
                    findAdminButton.setDisable(false);
                    loginErrorLabel.setText("C'è stato un errore con il login, assicurati che l'email o il numero di telefono siano corretti");
                });
            }
        });
    }

    private void populateShops(List<FixedShop> shops) {
        // Clearing first means a repeated lookup replaces the cards instead of adding to them.
        shopListBox.getChildren().clear();
        shopErrorLabel.setText("");
        // Only the wording changes for a single shop; the user still has to click its card.
        boolean single = shops.size() == 1;
        shopTitleText.setText(single ? "Ho trovato il tuo locale 🏪" : "Seleziona il tuo locale 🏪");
        shopDescText.setText(single ? "Premi sulla card per confermare e continuare." : "Premi sul locale che vuoi associare a questo Chiosco.");
        for (FixedShop shop : shops) {
            shopListBox.getChildren().add(buildShopCard(shop));
        }
    }

    // Card verticale a larghezza fissa: cover in testa, nome + indirizzo sotto.
    private Node buildShopCard(FixedShop shop) {
        // The cover is scaled to the card width, and its clip cuts anything taller than the image
        // band.
        ImageView cover = new ImageView();
        cover.setFitWidth(SHOP_CARD_WIDTH);
        cover.setPreserveRatio(true);
        cover.setSmooth(true);
        cover.setClip(new Rectangle(SHOP_CARD_WIDTH, SHOP_CARD_IMAGE_HEIGHT));

        String coverUrl = coverUrlFor(shop);
        Pane imageContainer = new Pane(cover);
        imageContainer.setPrefSize(SHOP_CARD_WIDTH, SHOP_CARD_IMAGE_HEIGHT);
        imageContainer.setMaxSize(SHOP_CARD_WIDTH, SHOP_CARD_IMAGE_HEIGHT);
        // This style class shows on the container whenever no cover is set or the image has not
        // drawn yet.
        imageContainer.getStyleClass().add("shop-card-image-fallback");

        if (coverUrl != null && !coverUrl.isEmpty()) {
            // Carico in background (backgroundLoading=true) per non bloccare la UI.
            Image image = new Image(coverUrl, SHOP_CARD_WIDTH, 0, true, true, true);
            cover.setImage(image);
            centerCropVertically(image, cover);
        }

        Label nameLabel = new Label(shop.getName());
        nameLabel.getStyleClass().add("shop-card-name");
        nameLabel.setPadding(new Insets(0,10,0,10));
        nameLabel.setMaxWidth(SHOP_CARD_WIDTH);

        Label addressLabel = new Label(shop.getAddress() == null ? "" : shop.getAddress());
        addressLabel.getStyleClass().add("shop-card-address");
        addressLabel.setWrapText(true);
        addressLabel.setPadding(new Insets(0,10,0,10));
        addressLabel.setMaxWidth(SHOP_CARD_WIDTH);

        VBox card = new VBox(6, imageContainer, nameLabel, addressLabel);
        card.getStyleClass().add("shop-card");
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(0,0,12,0));
        card.setMaxWidth(SHOP_CARD_WIDTH);
        card.setCursor(Cursor.HAND);
        // A click records the shop for the later requests and moves straight to the code step.
        card.setOnMouseClicked(e -> {
            selectedShop = shop;
            goToVerificationStep();
        });
        // The rounded clip is bound to the card size, so the corners follow the card as its layout
        // height settles.
        Rectangle cardClip = new Rectangle();
        cardClip.setArcWidth(32);
        cardClip.setArcHeight(32);
        cardClip.widthProperty().bind(card.widthProperty());
        cardClip.heightProperty().bind(card.heightProperty());
        card.setClip(cardClip);
        return card;
    }

    private String coverUrlFor(FixedShop shop) {
        // A missing image object, a missing cover array or an empty one all mean no cover, and
        // only the first cover entry is used.
        if (shop.getImages() == null || shop.getImages().getCover() == null || shop.getImages().getCover().length == 0) {
            return null;
        }
        return shop.getImages().getCover()[0];
    }

    // Imposto un viewport che seleziona solo la fascia centrale dell'immagine,
    // alta esattamente SHOP_CARD_IMAGE_HEIGHT pixel.
    private void centerCropVertically(Image image, ImageView imageView) {
        ChangeListener<Number> listener = new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                double height = image.getHeight();
                double width = image.getWidth();
                // While background loading is still running, the size reads zero, so the crop
                // waits for a later height change.
                if (Double.compare(height, 0d) <= 0 || Double.compare(width, 0d) <= 0) {
                    return;
                }
                // The listener removes itself after the first valid size, so the crop is computed
                // only once.
                image.heightProperty().removeListener(this);
                // For example, a loaded 300x400 image has excess 250, so the viewport starts at y
                // 125 and keeps rows 125 to 275. Images of 150 px or less get no viewport.
                if (height > SHOP_CARD_IMAGE_HEIGHT) {
                    double excess = height - SHOP_CARD_IMAGE_HEIGHT;
                    imageView.setViewport(new Rectangle2D(0, excess / 2, width, SHOP_CARD_IMAGE_HEIGHT));
                }
            }
        };
        // An image that is already loaded, for example from cache, fires no height change, so the
        // crop is run directly.
        if (image.getHeight() > 0) {
            listener.changed(image.heightProperty(), 0, image.getHeight());
        } else {
            image.heightProperty().addListener(listener);
        }
    }

    private void goToVerificationStep() {
        otpErrorLabel.setText("");
        // Choosing a shop, again or for the first time, resets the code entry, errors and any
        // running cooldown.
        clearOtpBoxes(false);
        if (cooldownTimeline != null) {
            cooldownTimeline.stop();
        }
        // With lastDeliverAt cleared, the newly chosen shop starts with an enabled resend button
        // and no countdown.
        lastDeliverAt = null;
        resendButton.setDisable(false);
        resendButton.setText(RESEND_BUTTON_TEXT);
        showStep(otpPane);
        // Apre la richiesta di pairing del dispositivo; in caso di errore viene solo registrato.
        RestClient.getInstance().requestDevicePairing(
                CurrentDevice.getInstance().getDevice_id(),
                selectedShop.getId(),
                login,
                new GenericCallback<>() {
                    // The pairing response is not used here; no code is sent automatically, only
                    // through onResendCode.
                    @Override public void success(DevicePairingRequestResponse response) { /* ignorata */ }
                    @Override public void failure(Integer error_code) {
                        Logger.info("requestDevicePairing failure, error_code=" + error_code);
                    }
                });
    }

    @FXML
    private void onResendCode(ActionEvent event) {
        sendOtp();
    }

    private void sendOtp() {
        // A second click while a delivery is in flight does nothing.
        if (deliveringCode) {
            return;
        }
        deliveringCode = true;
        resendButton.setDisable(true);
        otpProgress.setVisible(true);
        otpProgress.setManaged(true);
        otpErrorLabel.setText("");
        RestClient.getInstance().deliverPairingCode(selectedShop.getId(), login, new GenericCallback<DeliverPairingCodeResponse>() {
            @Override
            public void success(DeliverPairingCodeResponse response) {
                Platform.runLater(() -> {
                    deliveringCode = false;
                    otpProgress.setVisible(false);
                    otpProgress.setManaged(false);
                    // The timestamp is taken when the success callback runs on the UI thread, and
                    // the cooldown counts from then.
                    lastDeliverAt = System.currentTimeMillis();
                    startCooldown();
                });
            }

            @Override
            public void failure(Integer error_code) {
                Platform.runLater(() -> {
                    deliveringCode = false;
                    otpProgress.setVisible(false);
                    otpProgress.setManaged(false);
                    // The button is re-enabled only on failure; on success, startCooldown keeps it
                    // disabled until the cooldown ends.
                    resendButton.setDisable(false);
                    otpErrorLabel.setText("Non siamo riusciti a inviare il codice. Riprova.");
                });
            }
        });
    }

    private void startCooldown() {
        // Any running countdown is stopped first, so two timelines never update the button at
        // once.
        if (cooldownTimeline != null) {
            cooldownTimeline.stop();
        }
        // Ticks once a second with no end of its own; updateCooldown stops it when the time runs
        // out.
        cooldownTimeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> updateCooldown()));
        cooldownTimeline.setCycleCount(Animation.INDEFINITE);
        cooldownTimeline.play();
        // Updates once right away, so the countdown text shows without waiting for the first tick.
        updateCooldown();
    }

    private void updateCooldown() {
        // For example, a code delivered 65 s ago leaves 180000 - 65000 = 115000 ms, which reads as
        // 1:55.
        long remaining = lastDeliverAt == null ? 0 : RESEND_COOLDOWN_MILLIS - (System.currentTimeMillis() - lastDeliverAt);
        if (remaining <= 0) {
            if (cooldownTimeline != null) {
                cooldownTimeline.stop();
            }
            resendButton.setDisable(false);
            resendButton.setText(RESEND_BUTTON_TEXT);
        } else {
            resendButton.setDisable(true);
            // Integer division rounds down, so 999 ms left still shows 0:00 until the next tick
            // ends the cooldown.
            long seconds = remaining / 1000;
            resendButton.setText(String.format("%s (%d:%02d)", RESEND_BUTTON_TEXT, seconds / 60, seconds % 60));
        }
    }

    private void verifyOtp(String code) {
        if (verifyingCode) {
            return;
        }
        verifyingCode = true;
        // Cells and resend are locked during the check, so the code can't change or be resent
        // mid-request.
        setOtpBoxesDisabled(true);
        resendButton.setDisable(true);
        otpProgress.setVisible(true);
        otpProgress.setManaged(true);
        otpErrorLabel.setText("");
        // The device id, the login, the chosen shop and the joined code together form one
        // authentication attempt.
        RestClient.getInstance().postAuthenticate(
                CurrentDevice.getInstance().getDevice_id(),
                login,
                selectedShop,
                code,
                new GenericCallback<Token>() {
                    @Override
                    public void success(Token token) {
                        Platform.runLater(() -> {
                            // verifyingCode resta true: dopo un successo l'onboarding si chiude.
                            clearOtpBoxes(false);
                            showCompletionStep(token);
                        });
                    }

                    @Override
                    public void failure(Integer error_code) {
                        Platform.runLater(() -> {
                            verifyingCode = false;
                            setOtpBoxesDisabled(false);
                            // Errori di validazione noti svuotano tutte le celle, gli altri solo l'ultima.
                            clearOtpBoxes(!isKnownValidationError(error_code));
                            otpProgress.setVisible(false);
                            otpProgress.setManaged(false);
                            // Ricostruiamo testo e disabilitazione del bottone Resend dal lastDeliverAt.
                            updateCooldown();
                            otpErrorLabel.setText(errorMessageFor(error_code));
                        });
                    }
                }
        );
    }

    /**
     * Null is checked first, because unboxing a null Integer in the comparisons would throw.
     */
    private boolean isKnownValidationError(Integer error_code) {
        return error_code != null
                && (error_code == 401 || error_code == 412 || error_code == 429);
    }

    private String errorMessageFor(Integer error_code) {
        // Null and every unlisted code share the generic service message.
        if (error_code == null) {
            return "Servizio temporaneamente non disponibile. Riprova.";
        }
        switch (error_code) {
            case 401:
                return "Codice non valido o scaduto. Richiedine uno nuovo.";
            case 412:
                return "Controlla il codice inserito e riprova.";
            case 429:
                return "Troppi tentativi. Attendi qualche minuto prima di richiedere un nuovo codice.";
            default:
                return "Servizio temporaneamente non disponibile. Riprova.";
        }
    }

    private void showCompletionStep(Token token) {
        // A token without a shop still shows the label, with an empty name.
        CurrentShop shop = token.getShop();
        completionShopLabel.setText("Locale: " + (shop != null ? shop.getName() : ""));
        completionDeviceLabel.setText("ID Dispositivo: " + CurrentDevice.getInstance().getDevice_id());
        showStep(completionPane);
        startLogoRotation();
        // Finishing needs two things: the callback reports paired, and isActuallyPaired confirms
        // the presence of the shop's paired device.
        LorrerioApplication.getInstance().setPresenceListener(paired -> {
            if (paired && isActuallyPaired()) {
                // The finish is scheduled on the UI thread, because it starts an FX animation and
                // the callback thread is not known here.
                Platform.runLater(() -> scheduleFinish(NEWLY_PAIRED_DELAY_MILLIS));
            }
        });
        // Runs after the listener is set, so every presence callback from this point on reaches
        // it.
        LorrerioApplication.getInstance().beginOtpCompletion(token);
    }

    private boolean isActuallyPaired() {
        // An empty or missing paired device id counts as not paired, and AblyHandler is not
        // queried in that case.
        String pairedDevice = CurrentShop.getInstance().getPairedDevice();
        return pairedDevice != null && !pairedDevice.isEmpty()
                && AblyHandler.getInstance().isDevicePresence(pairedDevice);
    }

    private void scheduleFinish(long delayMillis) {
        // Repeated presence events schedule the finish only once.
        if (finishScheduled) {
            return;
        }
        finishScheduled = true;
        PauseTransition pause = new PauseTransition(Duration.millis(delayMillis));
        // The spinning logo is stopped before control goes back to the application.
        pause.setOnFinished(e -> {
            if (completionLogoRotation != null) {
                completionLogoRotation.stop();
            }
            LorrerioApplication.getInstance().finishOtpOnboarding();
        });
        pause.play();
    }

    private void startLogoRotation() {
        // One full turn every 800 ms with linear speed, repeated until scheduleFinish stops it.
        completionLogoRotation = new RotateTransition(Duration.millis(800), completionLogo);
        completionLogoRotation.setByAngle(360);
        completionLogoRotation.setCycleCount(Animation.INDEFINITE);
        completionLogoRotation.setInterpolator(Interpolator.LINEAR);
        completionLogoRotation.play();
    }

    private void showStep(VBox step) {
        // Panes other than the target are also unmanaged, so the hidden ones take no layout space
        // in the shared container.
        for (VBox pane : new VBox[]{welcomePane, loginPane, shopPane, otpPane, completionPane}) {
            boolean visible = pane == step;
            pane.setVisible(visible);
            pane.setManaged(visible);
        }
    }
}
