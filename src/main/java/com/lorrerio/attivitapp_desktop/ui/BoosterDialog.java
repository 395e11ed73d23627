/*
 * Builds a dialog with one row per active booster from CurrentShop, each row showing a multiplier
 * or addition label, a coin icon and a checkbox. Ticking a box writes the choice straight into
 * that Booster object and restyles the row, so the caller reads the selections from the boosters
 * rather than from the dialog. The dialog is returned unshown and kept on top of other windows.
 */
package com.lorrerio.attivitapp_desktop.ui;

import com.lorrerio.attivitapp_desktop.model.Booster;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class BoosterDialog {

    /**
     * Returns the configured dialog without showing it; the caller decides when to show it and
     * reads the OK result.
     */
    public Dialog<ButtonType> showBoosterDialog() {

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Attiva Booster");

        dialog.getDialogPane().setStyle("-fx-background-color: white; -fx-background-radius: 15px; -fx-padding: 0;");

        dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);

        String styleOptionBase = "-fx-padding: 15px 20px; -fx-background-radius: 10px; -fx-alignment: center-left;";
        String styleSelected = styleOptionBase + "-fx-background-color: #007AFF;"; // Blue for selected
        String styleUnselected = styleOptionBase + "-fx-background-color: white; -fx-border-color: #E0E0E0; -fx-border-width: 2px; -fx-border-radius: 10px;"; // White with border

        String styleLabelSelected = "-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: white;";
        String styleLabelUnselected = "-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: black;";

        VBox boosterContainer = new VBox(15);
        boosterContainer.setStyle("-fx-background-color: #f5f5f7; -fx-padding: 15px; -fx-background-radius: 12px;");

        List<Booster> activeBoosters = CurrentShop.getInstance().getActiveBoosters();
        for (Booster booster : activeBoosters) {
            HBox optionRow = new HBox(10);


            // If a booster has neither a multiplier nor an addition, its row has an empty label.
            String text = "";
            if(booster.getMultiplier() != null){
                String label = String.valueOf(booster.getMultiplier());
                // Moltiplicatori interi mostrati senza decimali
                if(booster.getMultiplier() % 1 == 0)
                    label = String.valueOf(booster.getMultiplier().intValue());
                text = "x"+label;
            }else if(booster.getAddition() != null){
                text = "+"+booster.getAddition();
            }

            Label label = new Label(text);
            label.setMinWidth(Region.USE_PREF_SIZE);

            // A scheme-less string is resolved as a classpath resource; a new Image is loaded for
            // every row.
            Image iconImage = new Image("stat_coin.png");
            ImageView icon = new ImageView(iconImage);
            icon.setFitWidth(24);
            icon.setFitHeight(24);
            CheckBox checkBox = new CheckBox();
            checkBox.setSelected(booster.isChecked());

            // Spacer per spingere la checkbox a destra
            Region spacer = new Region();
            // The spacer takes all spare width, pushing the checkbox to the row's right edge.
            HBox.setHgrow(spacer, Priority.ALWAYS);

            optionRow.getChildren().addAll(label, icon, spacer, checkBox);

            // Funzione helper per aggiornare lo stile visivo
            Runnable updateStyle = () -> {
                if (checkBox.isSelected()) {
                    optionRow.setStyle(styleSelected);
                    label.setStyle(styleLabelSelected);
                } else {
                    optionRow.setStyle(styleUnselected);
                    label.setStyle(styleLabelUnselected);
                }
            };

            // Each change is copied into the Booster, so the selection survives after the dialog
            // closes and is seen by anyone holding the same list.
            checkBox.selectedProperty().addListener((observable, wasSelected, isSelected) -> {
                booster.setChecked(isSelected);
                updateStyle.run();
            });

            // Run once up front so the row's look matches the booster's saved checked state before
            // any click.
            updateStyle.run();
            boosterContainer.getChildren().add(optionRow);
        }
        dialog.getDialogPane().setContent(boosterContainer);

        // Stile per l'header del dialog (titolo)
        Node headerPanel = dialog.getDialogPane().lookup(".header-panel");
        // The header-panel and label lookups may find nothing when no header node exists, so both
        // are null-checked before styling.
        if (headerPanel != null) {
            headerPanel.setStyle("-fx-padding: 15px 20px 10px 20px; -fx-background-color: white;");
            Node titleLabel = headerPanel.lookup(".label");
            if (titleLabel != null) {
                titleLabel.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-text-fill: #333;");
            }
        }

        // Stile per il bottone OK (qualche arrotondamento in più)
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okButton.setStyle("-fx-background-color: #007AFF; -fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 8px;");

        // Il popup resta sempre in primo piano
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.setAlwaysOnTop(true);

        return dialog;
    }
}
