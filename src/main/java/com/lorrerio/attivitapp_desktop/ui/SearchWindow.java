/*
 * Controller for the customer search dialog. Every edit to searchField restarts a 600 ms debounce
 * timer, and only when it fires is the lowercased text sent to RestClient.getSearchUser. The view
 * switches between three states (initial message, loading indicator, result list), and each
 * response path sets them on the JavaFX application thread. Results are drawn with UserListCell,
 * which receives the dialog's stage so that picking a user can close it.
 */
package com.lorrerio.attivitapp_desktop.ui;

import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.model.GenericCallback;
import com.lorrerio.attivitapp_desktop.model.SearchResponse;
import com.lorrerio.attivitapp_desktop.model.SearchedUser;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.util.Duration;

public class SearchWindow implements Initializable {

    @FXML private TextField searchField;
    @FXML private ListView<SearchedUser> userListView;
    @FXML private Label initialMessageLabel;
    @FXML private ProgressIndicator loadingIndicator;

    /**
     * Single-shot timer; because each keystroke restarts it, a search runs only after 600 ms
     * without typing.
     */
    private Timeline debounceTimeline;
    private Stage stage;
    // The view's own text, which a failed search replaces with its error
    private String initialMessage;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        Logger.info("initialaze");
        // Each cell is built with the stage held at that moment, so setStage must run before the
        // list creates its cells, or UserListCell's click handler has no stage to close.
        userListView.setCellFactory(listView -> {
            UserListCell u = new UserListCell(stage);
            u.setStyle("-fx-padding: 0px;");
            return u;
        });

        initialMessage = initialMessageLabel.getText();
        initialMessageLabel.setVisible(true);
        loadingIndicator.setVisible(false);
        userListView.setVisible(false);

        debounceTimeline = new Timeline(
                new KeyFrame(Duration.millis(600), event -> {
                    handleSearch(searchField.getText());
                })
        );
        debounceTimeline.setCycleCount(1);

        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Stopping first cancels any pending search for the previous text, whether or not the
            // new text is blank.
            debounceTimeline.stop(); // Ferma il timer precedente

            if (newValue == null || newValue.trim().isEmpty()) {
                resetToInitialState();
            } else {
                initialMessageLabel.setVisible(false);
                loadingIndicator.setVisible(false);
                userListView.setVisible(false);
                // Old results are cleared at once; the empty-result branch below relies on this,
                // since it shows the list without replacing its items.
                userListView.getItems().clear();

                // Avvia nuovo timer (0.6 secondi)
                debounceTimeline.playFromStart();
            }
        });
    }

    private void resetToInitialState() {
        debounceTimeline.stop();
        userListView.getItems().clear();
        initialMessageLabel.setText(initialMessage);
        initialMessageLabel.setVisible(true);
        loadingIndicator.setVisible(false);
        userListView.setVisible(false);
        userListView.setPlaceholder(null); // Rimuove eventuale placeholder precedente
    }

    private void handleSearch(String searchText) {
        // Guards the timer path as well: text that became blank before the timer fired resets the
        // view instead of searching.
        if (searchText == null || searchText.trim().isEmpty()) {
            resetToInitialState();
            return;
        }

        // Mostra indicatore di caricamento
        initialMessageLabel.setVisible(false);
        loadingIndicator.setVisible(true);
        userListView.setVisible(false);

        // The query is lowercased before it is sent; the original text is kept for the not-found
        // message.
        RestClient.getInstance().getSearchUser(searchText.toLowerCase(), new GenericCallback<SearchResponse>() {
            @Override
            public void success(SearchResponse object) {
                // Both callbacks wrap their UI changes in Platform.runLater, so the controls are
                // touched only on the JavaFX application thread, whichever thread delivers the
                // response.
                Platform.runLater(() -> {
                    // A reply for a query the field no longer holds is dropped.
                    if (!searchText.equals(searchField.getText())) return;
                    loadingIndicator.setVisible(false);
                    userListView.setVisible(true); // Mostra la lista sempre

                    // An empty result still shows the list, so its placeholder label can name the
                    // query that found nothing.
                    if (object.getUsers().isEmpty()) {
                        // Mostra placeholder usando setPlaceholder
                        userListView.setPlaceholder(
                                new Label("Nessun utente trovato per '" + searchText + "'")
                        );
                        userListView.setStyle("-fx-background-color: #fff;");
                    } else {
                        // Mostra i risultati
                        userListView.setItems(FXCollections.observableArrayList(object.getUsers()));
                        userListView.setPlaceholder(null); // Rimuove eventuale placeholder precedente
                        userListView.setStyle("-fx-background-color: #c0c0c0;");
                    }
                });
            }

            @Override
            public void failure(Integer error_code) {
                Platform.runLater(() -> {
                    if (!searchText.equals(searchField.getText())) return;
                    loadingIndicator.setVisible(false);
                    initialMessageLabel.setVisible(true);
                    // On failure the initial message label is reused to show the error, and the
                    // list stays hidden.
                    initialMessageLabel.setText("Errore durante la ricerca");
                    userListView.setVisible(false);
                });
            }
        });
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Requires setStage to have been called.
     */
    public void close() {
        stage.close();
    }
}
