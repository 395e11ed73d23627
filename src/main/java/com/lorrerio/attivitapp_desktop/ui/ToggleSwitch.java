/*
 * On/off switch used as an FXML control in the coins window: a rounded track with a knob that
 * slides to the right when on. A click toggles it and tells the listener the new state.
 */
package com.lorrerio.attivitapp_desktop.ui;

import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

public class ToggleSwitch extends StackPane {

    public interface onSwitchClickListener {
        void onSwitchClick(boolean state);
    }

    private final Rectangle track = new Rectangle(40, 22);
    private final Circle knob = new Circle(9, Color.WHITE);
    private boolean state;
    private onSwitchClickListener listener;

    public ToggleSwitch() {
        track.setArcWidth(22);
        track.setArcHeight(22);
        getChildren().addAll(track, knob);
        setMaxSize(40, 22);
        setState(false);
        setOnMouseClicked(event -> {
            toggleState();
            if (listener != null) {
                listener.onSwitchClick(state);
            }
            // The switch sits inside the wallet pane, whose own click would toggle it back.
            event.consume();
        });
    }

    public void setState(boolean state) {
        this.state = state;
        track.setFill(state ? Color.web("#2e7d32") : Color.web("#9e9e9e"));
        StackPane.setAlignment(knob, state ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
    }

    public void toggleState() {
        setState(!state);
    }

    public void setonSwitchClickListener(onSwitchClickListener listener) {
        this.listener = listener;
    }
}
