/*
 * Controller for a frameless popup whose only behaviour is letting the user drag it by its anchor
 * pane. populateDatas must be called once the pane is in a scene, since the stage is taken from
 * that scene.
 */
package com.lorrerio.attivitapp_desktop.ui;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class AutoConvWindow {

    @FXML
    private AnchorPane anchorpane;


    private double xOffset = 0;
    private double yOffset = 0;
    private Stage primaryStage;



    @FXML
    private void initialize() {

        // Initialize your logic here: all @FXML variables will have been injected



    }

    public void populateDatas() {

        handleDraggable();
    }






    /**
     * Handle the draggable window.
     */
    private void handleDraggable() {

        // The stage is resolved here, not in initialize, because the scene exists only after the
        // loaded root has been attached.
        primaryStage = (Stage) anchorpane.getScene().getWindow();

        anchorpane.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The offset is stored on press so each drag event places the window relative to
                // the original grab point.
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
