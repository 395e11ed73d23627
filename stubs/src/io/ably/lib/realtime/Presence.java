/*
 * Stand-in for the realtime library (not served here): a channel's presence set as the hub
 * reports it, and entering it on behalf of a client.
 */
package io.ably.lib.realtime;

import com.google.gson.JsonObject;

import io.ably.lib.types.AblyException;
import io.ably.lib.types.PresenceMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Presence {
    public interface PresenceListener {
        void onPresenceMessage(PresenceMessage message);
    }

    private final Channel channel;
    private final Map<String, PresenceMessage> members = new ConcurrentHashMap<>();
    private final List<PresenceListener> listeners = new CopyOnWriteArrayList<>();

    Presence(Channel channel) {
        this.channel = channel;
    }

    /**
     * The data argument is not sent, unlike the library.
     */
    public void enterClient(String clientId, Object data, CompletionListener listener) throws AblyException {
        JsonObject enter = channel.operation("enter");
        enter.addProperty("clientId", clientId);
        channel.realtime.connection.request(enter, listener);
    }

    public void subscribe(PresenceListener listener) throws AblyException {
        listeners.add(listener);
        channel.attach();
    }

    public void unsubscribe() {
        listeners.clear();
    }

    /**
     * The wait flag is ignored and the members known at this moment are returned, where the
     * library waits for the presence sync to finish.
     */
    public PresenceMessage[] get(boolean wait) throws AblyException {
        return members.values().toArray(new PresenceMessage[0]);
    }

    void receive(PresenceMessage.Action action, String clientId) {
        if (action == PresenceMessage.Action.leave) {
            members.remove(clientId);
        } else {
            members.put(clientId, new PresenceMessage(PresenceMessage.Action.present, clientId));
        }
        PresenceMessage message = new PresenceMessage(action, clientId);
        for (PresenceListener listener : listeners) {
            listener.onPresenceMessage(message);
        }
    }

    void clear() {
        members.clear();
    }
}
