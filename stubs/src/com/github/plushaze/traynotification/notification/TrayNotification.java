/*
 * Stand-in for the tray notification library (not on Maven Central): a small undecorated window
 * in the screen's lower right corner with a coloured band, an image, a title and a message. A
 * click on it runs the handler given to onMessageClicked.
 */
package com.github.plushaze.traynotification.notification;

import com.github.plushaze.traynotification.animations.Animations;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TrayNotification {
    private final Stage stage = new Stage(StageStyle.UNDECORATED);
    private final Rectangle band = new Rectangle(8, 80);
    private final ImageView image = new ImageView();
    private final Text title = new Text();
    private final Text message = new Text();

    public TrayNotification() {
        title.setFont(Font.font(null, FontWeight.BOLD, 16));
        image.setFitWidth(48);
        image.setFitHeight(48);
        HBox root = new HBox(12, band, image, new VBox(6, title, message));
        root.setPadding(new Insets(0, 16, 0, 0));
        root.setStyle("-fx-background-color: white; -fx-alignment: center-left;");
        stage.setScene(new Scene(root, 360, 80));
        stage.setAlwaysOnTop(true);
    }

    public void setTitle(String value) {
        title.setText(value);
    }

    public void setMessage(String value) {
        message.setText(value);
    }

    public void setImage(Image value) {
        image.setImage(value);
    }

    public void setRectangleFill(Paint value) {
        band.setFill(value);
    }

    public void setAnimation(Animations value) {
        // the window shows without an animation
    }

    public void onMessageClicked(EventHandler<MouseEvent> handler) {
        stage.getScene().getRoot().setOnMouseClicked(handler);
    }

    public void dismiss() {
        stage.close();
    }

    public void showAndWait() {
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        stage.setX(screen.getMaxX() - 370);
        stage.setY(screen.getMaxY() - 90);
        stage.showAndWait();
    }
}
