/*
 * Handles the force_ping command: when a message's action field equals force_ping, the arrival is
 * logged and a ping is posted through RestClient.
 */
package com.lorrerio.attivitapp_desktop.comunications.commands;

import com.google.gson.JsonObject;
import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

/**
 * Send a ping.
 *
 */

public class ForcePing extends CommandMessageType {

    private static ForcePing instance;

    /**
     * Lazily created single instance; the private constructor keeps it the only one.
     */
    public static ForcePing getInstance() {
        if (instance == null) {
            instance = new ForcePing();
        }
        return instance;
    }

    private ForcePing() {
        // hidden constructor
    }

    /**
     * Reads action without a null check, so a message lacking it throws NullPointerException,
     * which CommandsManager.handleData catches.
     */
    @Override
    public boolean isMyType(JsonObject data) {
        // 1) check if the data contains the right type of messages
        boolean mine = data.get("action").getAsString().equals("force_ping");
        if (mine) {
            Logger.info("ForcePing message arrived");
        }
        return mine;
    }
    @Override
    public void handleIntent(JsonObject data) {
        RestClient.getInstance().postPing(true);
    }
}
