/*
 * List cell that draws one SearchedUser as a rounded card with a circular avatar, name, e-mail,
 * last visit date and coin value, and turns a click into selecting that user. The node tree is
 * built once per cell in the constructor, and updateItem changes only its contents, because
 * ListView reuses cells for different rows. A click copies the user into CurrentUser, asks
 * RestClient to reload the user by e-mail or phone, and closes the search stage passed in at
 * construction.
 */
package com.lorrerio.attivitapp_desktop.ui;

import com.lorrerio.attivitapp_desktop.LorrerioApplication;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.SearchedUser;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class UserListCell extends ListCell<SearchedUser> {
    /**
     * Inner card row holding the avatar, the text column and the value box; it carries the white
     * rounded background.
     */
    private final HBox graphicContainer = new HBox(10); // 10 pixel di spazio tra gli elementi
    /**
     * Wraps graphicContainer with padding on a grey background, so each card sits inset from its
     * neighbours.
     */
    private final HBox roundedContainer = new HBox();

    private final ImageView avatarView = new ImageView();
    private final VBox infoVBox = new VBox(2); // Nome, contatto e data in verticale
    private final Label nameLabel = new Label();
    private final Label contactLabel = new Label();
    private final Label dateLabel = new Label();

    private final HBox valueBox = new HBox(5); // Box orizzontale per valore e icona
    private final Label valueLabel = new Label();
    /**
     * Loaded once per cell; JavaFX resolves a plain path like this against the classpath.
     */
    private final ImageView coinIcon = new ImageView(new Image("stat_coin.png"));

    /**
     * The search dialog's stage, closed after a user is picked.
     */
    private final Stage stage;

    public UserListCell(Stage stage) {
        this.stage = stage;
        // Configura l'avatar
        avatarView.setFitWidth(50);
        avatarView.setFitHeight(50);
        // A circle of radius 25 centred at (25,25) exactly covers the 50x50 fitted avatar and cuts
        // it to a disc.
        Circle clip = new Circle(25, 25, 25);
        avatarView.setClip(clip); // Ritaglia l'immagine in un cerchio

        // Configura i label
        nameLabel.setFont(new Font(16));
        contactLabel.setFont(new Font(13));
        contactLabel.setTextFill(Color.GRAY);
        dateLabel.setFont(new Font(12));
        dateLabel.setTextFill(Color.DARKGRAY);
        valueLabel.setFont(new Font(16));

        // Configura l'icona della moneta
        coinIcon.setFitWidth(16);
        coinIcon.setFitHeight(16);

        // Assembla le componenti
        infoVBox.getChildren().addAll(nameLabel, contactLabel, dateLabel);

        valueBox.getChildren().addAll(valueLabel, coinIcon);
        valueBox.setAlignment(Pos.CENTER_RIGHT);

        graphicContainer.getChildren().addAll(avatarView, infoVBox, valueBox);
        graphicContainer.setAlignment(Pos.CENTER_LEFT);
        graphicContainer.setPadding(new Insets(10, 15, 10, 15));
        graphicContainer.setStyle("-fx-background-color: #fff;-fx-background-radius: 10;");

        roundedContainer.getChildren().add(graphicContainer);
        roundedContainer.setAlignment(Pos.CENTER);
        roundedContainer.setPadding(new Insets(4, 8, 4, 8));
        roundedContainer.setStyle("-fx-background-color: #d2d2d2;");

        // Imposta la crescita orizzontale per rendere gli elementi estesi lateralmente
        HBox.setHgrow(infoVBox, Priority.ALWAYS);
        HBox.setHgrow(valueBox, Priority.ALWAYS);

        // Assicura che il container occupi tutto lo spazio laterale disponibile
        HBox.setHgrow(graphicContainer, Priority.ALWAYS);
        HBox.setHgrow(roundedContainer, Priority.ALWAYS);
    }

    @Override
    protected void updateItem(SearchedUser user, boolean empty) {
        // The superclass call comes first so the cell's item and empty state are updated before
        // the graphic is chosen.
        super.updateItem(user, empty);

        if (empty || user == null) {
            // Empty rows get a fresh grey box matching the outer background, so the space below
            // the last result blends in with the card margins.
            HBox placeholderBox = new HBox();
            placeholderBox.setStyle("-fx-background-color: #d2d2d2;");
            HBox.setHgrow(placeholderBox, Priority.ALWAYS);
            setGraphic(placeholderBox);
        } else {
            // Carica l'avatar
            avatarView.setImage(new Image(user.getUser().getAvatar_url(), true));

            // Configura il nome
            nameLabel.setText(user.getUser().getName().getFirst() + " " + user.getUser().getName().getLast());

            // Configura il contatto
            contactLabel.setText(user.getUser().getEmail());

            // Null and empty timestamps both leave the date line empty; an unparseable one prints
            // its stack trace and leaves it empty too, never with an earlier user's date.
            dateLabel.setText("");
            if (user.getLast_checkin_at() != null && !user.getLast_checkin_at().isEmpty()) {
                try {
                    // Parsing della data
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSS");
                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");
                    Date date = inputFormat.parse(user.getLast_checkin_at());
                    String formattedDate = outputFormat.format(date);
                    dateLabel.setText("Ultima visita: " + formattedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Configura il valore
            valueLabel.setText(user.getCoins());


            setGraphic(roundedContainer);

            // Gestione del click
            setOnMouseClicked(mouseEvent -> {
                // Azioni da fare al click
                LorrerioApplication.getInstance().close(false);
                CurrentUser.copy(user.getUser());
                CurrentUser.getInstance().setFrom_search(true);
                CurrentUser.getInstance().setFrom_cache(true);
                // The user is reloaded by e-mail when present, otherwise by phone; with neither,
                // no request is made.
                if (user.getUser().getEmail() != null)
                    RestClient.getInstance().getSearchUserByEmail(user.getUser().getEmail(), false);
                else if (user.getUser().getPhone() != null)
                    RestClient.getInstance().getSearchUserByPhone(user.getUser().getPhone(), false);
                // The search stage closes last, after the selection has been handed over.
                stage.close();
            });
        }
    }
}
