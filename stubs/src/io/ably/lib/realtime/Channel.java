/*
 * Stand-in for the realtime library (not served here): one named channel on the hub. Subscribing
 * attaches it; messages from the hub go to every subscribed listener; publish waits for the hub's
 * confirmation.
 */
package io.ably.lib.realtime;

import com.google.gson.JsonObject;

import io.ably.lib.types.AblyException;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Channel {
    public interface MessageListener {
        void onMessage(Message message);
    }

    public final String name;
    public volatile ChannelState state = ChannelState.initialized;
    public final Presence presence;
    final AblyRealtime realtime;
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ChannelStateListener> stateListeners = new CopyOnWriteArrayList<>();

    Channel(AblyRealtime realtime, String name) {
        this.realtime = realtime;
        this.name = name;
        this.presence = new Presence(this);
    }

    public void subscribe(MessageListener listener) throws AblyException {
        listeners.add(listener);
        attach();
    }

    public void unsubscribe() {
        listeners.clear();
    }

    public void on(ChannelStateListener listener) {
        stateListeners.add(listener);
    }

    public void off(ChannelStateListener listener) {
        stateListeners.remove(listener);
    }

    public void detach() throws AblyException {
        if (state == ChannelState.initialized || state == ChannelState.detached) {
            return;
        }
        realtime.connection.send(operation("detach"));
        presence.clear();
        // The library passes through a detaching state and waits for the service to confirm; this
        // stub marks the channel detached at once, whether or not the detach could be sent.
        setState(ChannelState.detached);
    }

    public void publish(Message message, CompletionListener listener) throws AblyException {
        JsonObject publish = operation("publish");
        publish.addProperty("name", message.name);
        // Any data is sent as its string form, so null data becomes "null" and every received
        // message carries a String, where the library keeps binary and JSON payloads.
        publish.addProperty("data", String.valueOf(message.data));
        publish.addProperty("clientId", message.clientId != null ? message.clientId : realtime.options.clientId);
        realtime.connection.request(publish, listener);
    }

    void attach() {
        if (state == ChannelState.attaching || state == ChannelState.attached) {
            return;
        }
        setState(ChannelState.attaching);
        realtime.connection.send(operation("attach"));
    }

    /**
     * Called once a new connection is up: a channel that was attached, or on its way, is attached
     * again on the hub.
     */
    void resume() {
        if (state == ChannelState.attaching || state == ChannelState.attached) {
            realtime.connection.send(operation("attach"));
        }
    }

    void receive(String op, JsonObject message) {
        switch (op) {
            case "attached":
                setState(ChannelState.attached);
                break;
            case "message":
                Message received = new Message(message.get("name").getAsString(),
                        message.get("data").getAsString(),
                        message.has("clientId") ? message.get("clientId").getAsString() : null);
                for (MessageListener listener : listeners) {
                    listener.onMessage(received);
                }
                break;
            case "presence":
                presence.receive(PresenceMessage.Action.valueOf(message.get("action").getAsString()),
                        message.get("clientId").getAsString());
                break;
            default:
                break;
        }
    }

    JsonObject operation(String op) {
        JsonObject json = new JsonObject();
        json.addProperty("op", op);
        json.addProperty("channel", name);
        return json;
    }

    private void setState(ChannelState next) {
        ChannelStateListener.ChannelStateChange change = new ChannelStateListener.ChannelStateChange(next, null);
        state = next;
        realtime.events.execute(() -> {
            for (ChannelStateListener listener : stateListeners) {
                listener.onChannelStateChanged(change);
            }
        });
    }
}
