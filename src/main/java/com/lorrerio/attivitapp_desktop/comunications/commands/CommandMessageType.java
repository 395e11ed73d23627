/*
 * Defines the common contract for command handlers: isMyType decides whether a JSON message is
 * theirs, then handleIntent acts on it.
 */
package com.lorrerio.attivitapp_desktop.comunications.commands;

import com.google.gson.JsonObject;

/**
 *
 * Base abstract class to handle command messages.
 * It allows to handle different message type with a common interface
 *
 */
public abstract class CommandMessageType {

    public abstract boolean isMyType(JsonObject data);

    public abstract void handleIntent(JsonObject data);

}
