/*
 * Keeps one Ably realtime connection for this device and routes what arrives on it. setToken
 * builds the connection, and the connection listener then subscribes either to the "auth" channel,
 * while the tablet is not yet authenticated, or to the shop channel named by the shop id. Login
 * results go to LoginHandler's callback, data messages go to the DataActionHandler and commands go
 * to CommandsManager. Presence on the shop channel tracks the paired device: enter/present calls
 * handlenewPresences, while leave, disconnection or suspension schedules a delayed check that
 * emits presenceLost. The two alternate through the shared lastPresence and delayFuture fields,
 * guarded by the instance lock. setDataHandler must be called before messages arrive, because
 * several listeners dereference mDataHandler without a null check.
 */
package com.lorrerio.attivitapp_desktop.comunications;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.comunications.commands.CommandsManager;
import com.lorrerio.attivitapp_desktop.model.CurrentDevice;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.Token;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.ChannelState;
import io.ably.lib.realtime.ChannelStateListener;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.realtime.ConnectionState;
import io.ably.lib.realtime.ConnectionStateListener;
import io.ably.lib.realtime.Presence;
import io.ably.lib.rest.Auth;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AblyHandler {
    /**
     * Created lazily by getInstance, which takes no lock.
     */
    private static AblyHandler instance;
    private AblyRealtime ably;
    private Channel auth_channel;
    private final String mDeviceId;
    private DataActionHandler mDataHandler;
    private static Channel channel_shop;
    private String ablyToken;
    private ChannelStateListener mChannelListener;
    /**
     * Set to true only after the shop message subscription succeeds, and reset by close; it stops
     * subscribeChannelShop from subscribing twice.
     */
    private boolean channelSubscribed;
    /**
     * True while the paired device counts as present: handlenewPresences sets it and the delayed
     * check clears it, so newPresence and presenceLost alternate instead of repeating.
     */
    public boolean lastPresence;
    /**
     * Grace period in milliseconds (120000 ms = 2 minutes) before a lost presence is reported.
     */
    private static final long PRESENCES_DELAY = 120000L;
    /**
     * A single daemon thread runs the delayed checks one at a time and does not keep the JVM
     * alive.
     */
    private final ScheduledExecutorService presenceDelayExecutor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "AblyHandler-presence-delay");
                t.setDaemon(true);
                return t;
            });
    /**
     * The one pending presence-lost check; each new schedule cancels and replaces it.
     */
    private ScheduledFuture<?> delayFuture;

    public static AblyHandler getInstance() {
        if (instance == null) {
            instance = new AblyHandler();
        }
        return instance;
    }

    /**
     * The device id is read once here; the shop listener compares senders against this snapshot,
     * while the other checks re-read CurrentDevice.
     */
    private AblyHandler() {
        mDeviceId = CurrentDevice.getInstance().getDevice_id();
    }

    /**
     * The initial token from setToken is passed in the options, and authCallback supplies a fresh
     * one from RestClient whenever the library asks for renewal.
     */
    private void connect() {
        try {
            ClientOptions options = new ClientOptions();
            options.authCallback = new Auth.TokenCallback() {
                public Object getTokenRequest(Auth.TokenParams params) throws AblyException {
                    try {
                        String refreshedAblyToken = RestClient.getInstance().refreshTokenAblySync();

                        Auth.TokenDetails tokenDetails = new Auth.TokenDetails();
                        tokenDetails.clientId = CurrentDevice.getInstance().getDevice_id();
                        tokenDetails.token = refreshedAblyToken;

                        return tokenDetails;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The library gets the refresh's failure as the cause, not a null token.
                        throw AblyException.fromThrowable(e);
                    }
                }
            };
            options.clientId = CurrentDevice.getInstance().getDevice_id();
            options.token = ablyToken;
            // With echoMessages off, the server does not deliver this client's own publications
            // back to it.
            options.echoMessages = false;

            Logger.info("ABLY options=" + options);
            Logger.info("ABLY ablyToken set=" + (ablyToken != null));
            // The instance is captured locally so the listener below can tell whether it still
            // belongs to the live connection.
            AblyRealtime currentAbly = new AblyRealtime(options);
            ably = currentAbly;

            ably.connection.on(new ConnectionStateListener() {
                public void onConnectionStateChanged(ConnectionStateChange state) {
                    // ably can have been replaced by close() + connect() (e.g. setToken),
                    // so this listener may belong to a stale instance: ignore it.
                    if (ably != currentAbly) {
                        Logger.info("<ably> ignoring stale connection state " + state.current.name());
                        return;
                    }
                    Logger.info("<ably> connection state is " + state.current.name());

                    switch (state.current) {
                        // subscribeAuth chooses the auth or shop channel by itself; an
                        // authenticated tablet also checks at once whether the paired device is
                        // already present.
                        case connected:
                            subscribeAuth();
                            if (CurrentShop.getInstance().isTabletAuthenticated())
                                checkPairedPresence();
                            break;
                        // Before authentication, a failed connection is reported to the login
                        // callback as failure(null); in either case the same instance then tries
                        // to connect again.
                        case failed:
                            if (!CurrentShop.getInstance().isTabletAuthenticated()) {
                                LoginHandler.getInstance().postAuthCalback.failure(null);
                            }
                            currentAbly.connection.connect();
                            break;
                        case disconnected:
                            // Connection lost: schedule the delayed presence-lost check
                            // and start waiting for the internet connection.
                            handlePresencesAndDisconnectionDelay();
                            RestClient.getInstance().checkInternet();
                            break;
                    }
                }
            });

        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with close and the presence methods so that a rebuild cannot interleave with
     * them; a null or empty token changes nothing.
     */
    synchronized public void setToken(String token) {
        if (token != null && !token.isEmpty()) {
            // If the connection is still alive with the SAME token, do not rebuild it:
            // the subscriptions on auth_channel / channel_shop would be lost.
            if (ably != null
                    && token.equals(ablyToken)
                    && ably.connection.state != ConnectionState.closed
                    && ably.connection.state != ConnectionState.failed) {
                Logger.info("<ably> setToken skipped, already connected with same token");
                return;
            }

            if (ably != null) {
                Logger.info("<ably> replacing existing realtime connection");
                // close cancels any pending check and tears down both channels before the new
                // connection is created.
                close();
            }

            ablyToken = token;
            connect();
        } else {
            Logger.info("<ably> setToken skipped, token empty");
        }
    }

    /**
     * Order matters: the pending check is cancelled first, then each channel is unsubscribed and
     * detached. Resetting lastPresence to false means no presenceLost follows the close, and the
     * next presence triggers newPresence again.
     */
    synchronized public void close() {
        if (delayFuture != null) {
            delayFuture.cancel(false);
            delayFuture = null;
        }
        if (auth_channel != null) {
            auth_channel.unsubscribe();
            try {
                auth_channel.detach();
            } catch (AblyException e) {
                e.printStackTrace();
            }
            auth_channel = null;
        }

        if (channel_shop != null) {
            channel_shop.off(mChannelListener);
            channel_shop.presence.unsubscribe();
            channel_shop.unsubscribe();
            try {
                channel_shop.detach();
            } catch (AblyException e) {
                e.printStackTrace();
            }
            channel_shop = null;
        }
        channelSubscribed = false;
        lastPresence = false;
        if (ably != null) {
            // Null the reference BEFORE the asynchronous close: its
            // Closed/Failed signal is then ignored by the guard in onConnectionStateChanged.
            AblyRealtime currentAbly = ably;
            ably = null;
            currentAbly.close();
        }
    }

    /**
     * Before authentication, listens on "auth". An "auth" message without a clientId is passed to
     * isAuth, and a returned token completes the login. "error" addressed to this device reports
     * failure(404), and "command" is accepted but does nothing. After authentication it goes
     * straight to the shop channel.
     */
    public void subscribeAuth() {
        if (!(CurrentShop.getInstance().isTabletAuthenticated())) {
            auth_channel = ably.channels.get("auth");
            // Every reconnection passes here again: drop the listener of the last one first.
            auth_channel.unsubscribe();
            try {
                auth_channel.subscribe(new Channel.MessageListener() {
                    @Override
                    public void onMessage(Message messages) {
                        Logger.info("<ably> Received in auth channel message name `" + messages.name + "` with data: " + messages.data);

                        JsonParser parser = new JsonParser();
                        // The payload must be a JSON object; any other JSON makes this cast throw
                        // ClassCastException.
                        JsonObject jsonObject = (JsonObject) parser.parse(messages.data.toString());

                        if (messages.clientId == null && messages.name.equals("auth")) {
                            Token token = mDataHandler.isAuth(jsonObject);
                            if (token != null) {
                                LoginHandler.getInstance().postAuthCalback.success(token);
                                Logger.info("<ably> auth_channel unsubscribe");
                                try {
                                    // Detaching after a successful login stops further auth
                                    // messages; if detach throws, the reference is kept.
                                    auth_channel.detach();
                                    auth_channel = null;
                                } catch (AblyException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (messages.name.equals("error") && isForMe(jsonObject)) {
                            LoginHandler.getInstance().postAuthCalback.failure(404);
                        } else if (messages.name.equals("command") && isForMe(jsonObject)) {

                        }
                    }
                });
            } catch (AblyException e) {
                e.printStackTrace();
            }

            // This channel listener only logs state changes.
            auth_channel.on(new ChannelStateListener() {
                public void onChannelStateChanged(ChannelStateChange state) {
                    Logger.info("<ably> Channel auth state changed to " + state.current.name());
                    switch (state.current) {
                    }
                }
            });
        } else {
            Logger.info("subscribeChannelShop from subscribeAuth");
            subscribeChannelShop(false);
        }
    }

    /**
     * Works only while channelSubscribed is false. Without force, if this device id is already in
     * the channel's presence set, no listener is attached and channelSubscribed stays false.
     * setPresence later calls this again with force=true.
     */
    public void subscribeChannelShop(boolean force) {
        Logger.info("<ably> subscribeChannelShop channelSubscribed=" + channelSubscribed);
        String id = CurrentShop.getInstance().getId();

        if (!channelSubscribed) {
            if (channel_shop != null)
                channel_shop.unsubscribe();

            channel_shop = ably.channels.get(id);
            if (!force && isDevicePresence(CurrentDevice.getInstance().getDevice_id())) {
                Logger.info("<ably> Not subscribed cause this device id is already present");
            } else {
                try {
                    channel_shop.subscribe(new Channel.MessageListener() {
                        @Override
                        public void onMessage(Message messages) {
                        Logger.info("<ably> Received in shop channel clientId=" + messages.clientId + " message name=`" + messages.name + "` with data: " + messages.data);

                        // Ignore messages sent by this device.
                        if (messages.clientId != null && messages.clientId.equals(mDeviceId))
                            return;

                        String messageS = messages.data.toString();

                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = (JsonObject) parser.parse(messageS);

                        // Data is accepted when recipient_id is this device, or when
                        // isForMeOrPaired accepts it.
                        if (messages.name.equals("data") && (isForMe(jsonObject) || isForMeOrPaired(messages.clientId, jsonObject))) {
                            // Each check handles the message when it matches; stop at the first match.
                            if (mDataHandler.isUserIdentifiedAckRequest(jsonObject)) {
                            } else {
                                Boolean autconv = mDataHandler.isAutoconv(jsonObject);
                                if (autconv != null && autconv) {
                                } else if (mDataHandler.isCloseTransaction(jsonObject)) {
                                } else if (mDataHandler.isUser(jsonObject)) {
                                } else if (mDataHandler.isTilbyReceipt(jsonObject)) {
                                } else if (mDataHandler.isPrize(jsonObject)) {
                                } else if (mDataHandler.isPromo(jsonObject)) {
                                } else if (mDataHandler.isUserReceived(jsonObject)) {
                                } else if (mDataHandler.isSubscriptionProduct(jsonObject)) {
                                } else if (mDataHandler.isWalletPost(jsonObject)) {
                                } else if (mDataHandler.isWalletGiftcardPost(jsonObject)) {
                                }
                            }
                        } else if (messages.name.equals("command") && isForMe(jsonObject)) {
                            // Commands are handled only when recipient_id is exactly this device.
                            CommandsManager.getInstance().handleData(jsonObject);
                        }
                        }
                    });
                    // Not reached when subscribe throws, so the flag stays false and a later call
                    // tries again.
                    channelSubscribed = true;
                } catch (AblyException e) {
                    e.printStackTrace();
                }
                // Kept in a field so that close can remove exactly this listener with off.
                mChannelListener = new ChannelStateListener() {
                    public void onChannelStateChanged(ChannelStateChange state) {
                        Logger.info("<ably> Channel shop state changed to " + state.current.name());
                        if (state.reason != null) {
                            Logger.info(state.reason.toString());
                        }
                        // On each attach this device enters presence and presence subscriptions
                        // are renewed; a suspended channel runs the lost check immediately instead
                        // of after the two-minute delay.
                        if (state.current == ChannelState.attached) {
                            setPresence(CurrentDevice.getInstance().getDevice_id());
                            subPresence();
                        }
                        else if (state.current == ChannelState.suspended) {
                            handlePresencesAndDisconnectionDelay(true);
                        }
                    }
                };
                channel_shop.on(mChannelListener);
            }
        }
    }

    /**
     * Does nothing while channel_shop is null; messages are named "data", carry this device's
     * clientId, and failures are only logged.
     */
    public void publish(String data) {
        if (channel_shop != null) {
            try {
                Message message = new Message("data", data, mDeviceId);
                channel_shop.publish(message, new CompletionListener() {
                    @Override
                    public void onSuccess() {
                        Logger.info("<ably>  Message successfully sent, data=" + data);
                    }

                    @Override
                    public void onError(ErrorInfo reason) {
                        Logger.info("<ably> Unable to publish message; err = " + reason.message);
                    }
                });
            } catch (AblyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips when this device is already present. On an attached channel it enters presence, and on
     * success forces the shop subscription if it was skipped earlier. On a detached channel of an
     * authenticated tablet it calls subscribeChannelShop(false), which does nothing once
     * channelSubscribed is true. With no channel at all it closes and reconnects the same realtime
     * instance.
     */
    public void setPresence(String device){
        Logger.info("<ably> Trying to setPresence isDevicePresence");
        if(!isDevicePresence(CurrentDevice.getInstance().getDevice_id())) {
            try {
                Logger.info("<ably> Trying to setPresence");
                if (channel_shop != null && channel_shop.state == ChannelState.attached) {
                    channel_shop.presence.enterClient(device, null, new CompletionListener() {
                        @Override
                        public void onSuccess() {
                            Logger.info("<ably> Shop presence added");
                            Logger.info("subscribeChannelShop from setPresence1");
                            if (!channelSubscribed)
                                subscribeChannelShop(true);
                        }

                        @Override
                        public void onError(ErrorInfo reason) {
                            Logger.info("<ably> Shop presence error=" + reason.message);
                        }
                    });
                } else if (channel_shop != null && channel_shop.state != ChannelState.attaching
                        && CurrentShop.getInstance().isTabletAuthenticated()) {
                    Logger.info("<ably> Cannot setPresence, channel not attached, attaching it");
                    Logger.info("subscribeChannelShop from setPresence2");
                    subscribeChannelShop(false);
                } else if (channel_shop == null) {
                    Logger.info("<ably> Cannot setPresence, channel null, reconnect to ably");
                    ably.close();
                    ably.connection.connect();
                } else {
                    Logger.info("<ably> Cannot setPresence, unknown status");
                }

            } catch (
                    AblyException e) {
                e.printStackTrace();
                // On AblyException it tries again with the same device a second later, on the
                // presence thread rather than deeper in this stack.
                presenceDelayExecutor.schedule(() -> setPresence(device), 1, TimeUnit.SECONDS);
            }
        } else {
            Logger.info("<ably> Not setPresence cause this device id is already present");
        }
    }

    /**
     * Removes earlier presence listeners first, so repeated attaches do not stack them.
     * Enter/present/update from the paired device, confirmed in the presence set, marks it
     * present. A leave by the paired device starts the delayed check, and a leave by this device
     * re-enters presence.
     */
    public void subPresence() {
        try {
            channel_shop.presence.unsubscribe();
            channel_shop.presence.subscribe(new Presence.PresenceListener() {
                @Override
                public void onPresenceMessage(PresenceMessage presenceMessage) {
                    Logger.info("<ably> New shop presence message=" + presenceMessage);
                String pairedDeviceId = CurrentShop.getInstance().getPairedDevice();
                if ((presenceMessage.action == PresenceMessage.Action.present || presenceMessage.action == PresenceMessage.Action.enter
                        || presenceMessage.action == PresenceMessage.Action.update)
                        && presenceMessage.clientId != null && presenceMessage.clientId.equals(pairedDeviceId)) {
                    if (isDevicePresence(pairedDeviceId)){
                        try {
                            handlenewPresences();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if (presenceMessage.action == PresenceMessage.Action.leave) {
                    if (presenceMessage.clientId != null && presenceMessage.clientId.equals(pairedDeviceId))
                        handlePresencesAndDisconnectionDelay();
                    else if (presenceMessage.clientId != null && presenceMessage.clientId.equals(CurrentDevice.getInstance().getDevice_id()))
                        setPresence(CurrentDevice.getInstance().getDevice_id());
                }
                }
            });
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether the paired device is in the presence set right now; when it is,
     * handlenewPresences also cancels any pending loss.
     */
    private boolean checkIfPresenceLostIsFake() throws IOException {
        boolean presence = isDevicePresence(CurrentShop.getInstance().getPairedDevice());
        if (presence)
            handlenewPresences();

        return presence;
    }

    /**
     * An IOException is swallowed and counted as not present.
     */
    public boolean checkPairedPresence(){
        try {
            return checkIfPresenceLostIsFake();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * presence.get(false) returns the members currently known without waiting for a sync; a null
     * channel or an AblyException yields false.
     */
    public boolean isDevicePresence(String device_id){
        try {
            Logger.info("channel_shop=" + channel_shop);
            if (channel_shop != null) {
                PresenceMessage[] presences = channel_shop.presence.get(false);
                Logger.info("presences=" + presences);
                for (PresenceMessage pm : presences) {
                    if (pm.clientId != null && pm.clientId.equals(device_id))
                        return true;
                }
            }
        } catch (AblyException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setDataHandler(DataActionHandler dataHandler) {
        mDataHandler = dataHandler;
    }

    /**
     * Requires recipient_id to exist and equal this device id exactly.
     */
    private boolean isForMe(JsonObject jsonObject) {
        String device_id = CurrentDevice.getInstance().getDevice_id();

        return jsonObject.has("recipient_id") && jsonObject.get("recipient_id").getAsString().equals(device_id);
    }

    /**
     * Example with device D and paired P: from P with no recipient_id, client=true, so accepted;
     * from P with recipient_id X, client is forced false and recipient is false, so rejected; from
     * Q with recipient_id P, recipient=true, so accepted; with no clientId and no recipient_id,
     * accepted.
     */
    private boolean isForMeOrPaired(String client_id, JsonObject jsonObject) {
        String device_id = CurrentDevice.getInstance().getDevice_id();
        String paired_device_id = CurrentShop.getInstance().getPairedDevice();

        boolean client = client_id == null || client_id.equals(paired_device_id);
        if (jsonObject.has("recipient_id") && client) {
            client = false;
        }
        boolean recipient = jsonObject.has("recipient_id") && (jsonObject.get("recipient_id").getAsString().equals(device_id) || jsonObject.get("recipient_id").getAsString().equals(paired_device_id));

        return recipient || client;
    }

    private void handlePresencesAndDisconnectionDelay() {
        // Delayed check: presenceLost is propagated only after PRESENCES_DELAY.
        handlePresencesAndDisconnectionDelay(false);
    }

    /**
     * now=true runs the check at once, otherwise after PRESENCES_DELAY. The check runs on the
     * executor thread under the instance lock, like handlenewPresences. It emits presenceLost only
     * if lastPresence is still true and either the connection or the channel is down or the paired
     * device is absent.
     */
    synchronized private void handlePresencesAndDisconnectionDelay(boolean now) {
        // A new absence or presence REPLACES the previous pending one:
        // lastPresence guarantees that presenceLost comes out at most once.
        if (delayFuture != null) {
            delayFuture.cancel(false);
        }
        Runnable check = () -> {
            synchronized (AblyHandler.this) {
                Logger.info("<ably> handlePresencesAndDisconnectionDelay lastPresence=" + lastPresence);
                if (lastPresence) {
                    try {
                        // Propagate the loss when not connected/attached, or when the
                        // paired device has not come back in the meantime.
                        if (ably == null || ably.connection.state != ConnectionState.connected
                                || channel_shop == null || channel_shop.state != ChannelState.attached
                                || !checkIfPresenceLostIsFake()) {
                            Logger.info("<ably> propagate presenceLost for real after delay");
                            lastPresence = false;
                            if (mDataHandler != null) {
                                mDataHandler.presenceLost();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Logger.info("<ably> presenceLost scheduled, PRESENCES_DELAY=" + PRESENCES_DELAY +
                " now=" + now);
        // Example: a disconnect at t=0 schedules the check for t=120 s; a paired re-enter at t=30
        // s calls handlenewPresences, which cancels it, so no presenceLost is emitted.
        delayFuture = presenceDelayExecutor.schedule(check, now ? 0L : PRESENCES_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels the pending loss and emits newPresence only on the false-to-true change, so two
     * consecutive enter messages produce a single newPresence.
     */
    synchronized public void handlenewPresences() throws IOException {
        // Presence is back: cancel the pending presenceLost.
        if (delayFuture != null) {
            delayFuture.cancel(false);
            delayFuture = null;
        }
        if (!lastPresence) {
            Logger.info("<ably> propagate newPresence");
            if (mDataHandler != null) {
                mDataHandler.newPresence();
            }
        }
        lastPresence = true;
    }

}
