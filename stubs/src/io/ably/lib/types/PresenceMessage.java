/*
 * Stand-in for the realtime library (not served here): one presence event, or one member of a
 * channel's presence set.
 */
package io.ably.lib.types;

public class PresenceMessage {
    public enum Action { present, enter, leave, update }

    public Action action;
    public String clientId;

    public PresenceMessage(Action action, String clientId) {
        this.action = action;
        this.clientId = clientId;
    }

    @Override
    public String toString() {
        return "PresenceMessage{action=" + action + ", clientId=" + clientId + "}";
    }
}
