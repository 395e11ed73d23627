/*
 * Fills the login screen with the app version and device id, and when the stored preferences say
 * the device was authenticated before, swaps the help text for a connection-in-progress message.
 */
package com.lorrerio.attivitapp_desktop.ui;

import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.LorrerioApplication;
import com.lorrerio.attivitapp_desktop.model.CurrentDevice;

import java.util.prefs.Preferences;

import javafx.fxml.FXML;
import javafx.scene.text.Text;

public class LoginWindow {

    @FXML
    private Text device_id;

    @FXML
    private Text app_version_t;

    @FXML
    private Text device_id_text1;

    @FXML
    private Text device_id_text;

    @FXML
    private void initialize() {

        // Initialize your logic here: all @FXML variables will have been injected

        Package pack = LorrerioApplication.class.getPackage();
        Logger.info("pack=" + pack);
        // The specification version comes from the jar manifest and is null when no manifest
        // supplies it, for example when run from class files, hence the fixed fallback.
        String app_version = pack.getSpecificationVersion();
        if (app_version == null)
            app_version = "3.0.8";
        app_version_t.setText(app_version);

        device_id.setText(CurrentDevice.getInstance().getDevice_id());

        populateText();
    }

    private void populateText() {


        // Reads the "authenticated" flag from the per-user preferences node for CurrentDevice's
        // package; a missing key counts as false and leaves the default texts.
        Preferences prefs = Preferences.userNodeForPackage(CurrentDevice.class);
        boolean authenticated = prefs.getBoolean("authenticated", false);
        if (authenticated) {
            device_id_text1.setText("Sto provando a connettermi...");
            // Moves the second text down to make room for the longer help message.
            device_id_text.setLayoutY(300);
            device_id_text.setText("Se questa schermata rimane per diversi minuti, controlla la tua connessione" +
                    " o contatta l'assistenza al 📞555 0100 000");
        }


    }

}
