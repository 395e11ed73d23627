/*
 * Dispatches JSON command messages to handlers added through addMessageType, offering each message
 * in registration order to every handler and calling handleIntent on each one whose isMyType
 * accepts it.
 */
package com.lorrerio.attivitapp_desktop.comunications.commands;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to dispatch command messages.
 * Each message can be of one of different types.
 * Each CommandMessageType tells whether its own type is coherent with the message
 * and then handles the message based on its own logic.
 */
public class CommandsManager {

    private List<CommandMessageType> commandMessageTypes;
    private static CommandsManager instance;
    /**
     * Lazily creates one shared instance on first call.
     */
    public static CommandsManager getInstance(){
        if (instance == null){
            instance = new CommandsManager();
        }
        return instance;
    }

    public CommandsManager() {
        commandMessageTypes = new ArrayList<>();
    }

    public void handleData(JsonObject jsonObject){
        // All matching handlers run, not just the first; a NullPointerException from any handler
        // is printed and ends the loop, so later handlers skip that message.
        try {
            for (CommandMessageType commandMessageType : commandMessageTypes) {
                if (commandMessageType.isMyType(jsonObject)){
                    commandMessageType.handleIntent(jsonObject);
                }
            }
        }   catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    public void addMessageType(CommandMessageType commandMessageType){
        commandMessageTypes.add(commandMessageType);
    }
}
