/*
 * Stand-in for the realtime library (not served here): the client's one socket to the hub, a line
 * of JSON per message. A refused token is renewed once through the token callback; a refused
 * renewal ends in failed. A dropped or refused socket is disconnected and tried again after two
 * seconds, and the channels attached before are attached again.
 */
package io.ably.lib.realtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.ably.lib.rest.Auth;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ErrorInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Connection {
    static final int TOKEN_REFUSED = 40142;
    private static final long RETRY_MILLIS = 2000;

    public volatile ConnectionState state = ConnectionState.initialized;
    private final AblyRealtime realtime;
    private final List<ConnectionStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, CompletionListener> pending = new ConcurrentHashMap<>();
    private final AtomicInteger serial = new AtomicInteger();
    private Socket socket;
    private PrintWriter out;
    private String token;

    Connection(AblyRealtime realtime) {
        this.realtime = realtime;
        this.token = realtime.options.token;
    }

    public void on(ConnectionStateListener listener) {
        listeners.add(listener);
    }

    public synchronized void connect() {
        if (state == ConnectionState.connecting || state == ConnectionState.connected) {
            return;
        }
        setState(ConnectionState.connecting);
        Thread thread = new Thread(this::run, "ably-connection");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        Socket open;
        synchronized (this) {
            if (state == ConnectionState.closed) {
                return;
            }
            setState(ConnectionState.closing);
            open = socket;
            socket = null;
            out = null;
            setState(ConnectionState.closed);
        }
        closeQuietly(open);
    }

    private void run() {
        String[] hostPort = realtime.options.hub.split(":");
        boolean renewed = false;
        // The library stops retrying after a while and moves the connection to suspended; this
        // stub has no suspended state and tries again every two seconds for as long as the
        // connection is not closed or failed.
        while (true) {
            Socket s = null;
            try {
                s = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter writer = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                JsonObject hello = new JsonObject();
                hello.addProperty("op", "connect");
                hello.addProperty("token", token);
                hello.addProperty("clientId", realtime.options.clientId);
                hello.addProperty("echo", realtime.options.echoMessages);
                writer.println(hello);
                String line = in.readLine();
                JsonObject reply = line == null ? null : JsonParser.parseString(line).getAsJsonObject();
                if (reply != null && "error".equals(reply.get("op").getAsString())) {
                    closeQuietly(s);
                    // The token callback is asked only after a refusal, and at most once per run
                    // of this thread, where the library also asks it for the first token when none
                    // is given.
                    if (reply.get("code").getAsInt() == TOKEN_REFUSED && !renewed && realtime.options.authCallback != null) {
                        renewed = true;
                        token = renewToken();
                        if (token != null) {
                            continue;
                        }
                    }
                    setState(ConnectionState.failed);
                    return;
                }
                if (reply == null) {
                    throw new IOException("hub closed the connection");
                }
                synchronized (this) {
                    if (state != ConnectionState.connecting) {
                        closeQuietly(s);
                        return;
                    }
                    socket = s;
                    out = writer;
                    setState(ConnectionState.connected);
                    for (Channel channel : realtime.channels.all()) {
                        channel.resume();
                    }
                }
                for (String received; (received = in.readLine()) != null; ) {
                    JsonObject message = JsonParser.parseString(received).getAsJsonObject();
                    realtime.events.execute(() -> dispatch(message));
                }
            } catch (IOException | RuntimeException e) {
                // a refused or dropped socket: handled below as a disconnection
            }
            closeQuietly(s);
            synchronized (this) {
                if (state != ConnectionState.connecting && state != ConnectionState.connected) {
                    return;
                }
                socket = null;
                out = null;
                for (Channel channel : realtime.channels.all()) {
                    channel.presence.clear();
                }
                setState(ConnectionState.disconnected);
            }
            failPending();
            try {
                Thread.sleep(RETRY_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (state != ConnectionState.disconnected) {
                    return;
                }
                setState(ConnectionState.connecting);
            }
        }
    }

    private String renewToken() {
        try {
            Object answer = realtime.options.authCallback.getTokenRequest(new Auth.TokenParams());
            if (answer instanceof Auth.TokenDetails) {
                return ((Auth.TokenDetails) answer).token;
            }
            // The library's callback may also return a token request for it to exchange; any
            // answer but a TokenDetails or a String gives null here, so the connection ends in
            // failed.
            return answer instanceof String ? (String) answer : null;
        } catch (AblyException e) {
            return null;
        }
    }

    synchronized boolean send(JsonObject message) {
        if (out == null) {
            return false;
        }
        out.println(message);
        return true;
    }

    void request(JsonObject message, CompletionListener listener) {
        int id = serial.incrementAndGet();
        message.addProperty("id", id);
        if (listener != null) {
            pending.put(id, listener);
        }
        // The library queues messages while not connected by default; this stub fails the request
        // at once.
        if (!send(message) && listener != null && pending.remove(id) != null) {
            realtime.events.execute(() -> listener.onError(new ErrorInfo("Not connected")));
        }
    }

    private void failPending() {
        for (Integer id : pending.keySet()) {
            CompletionListener listener = pending.remove(id);
            if (listener != null) {
                realtime.events.execute(() -> listener.onError(new ErrorInfo("Connection to hub lost")));
            }
        }
    }

    private void dispatch(JsonObject message) {
        String op = message.get("op").getAsString();
        if (op.equals("ack") || op.equals("nack")) {
            CompletionListener listener = pending.remove(message.get("id").getAsInt());
            if (listener != null && op.equals("ack")) {
                listener.onSuccess();
            } else if (listener != null) {
                listener.onError(new ErrorInfo(message.get("message").getAsString()));
            }
            return;
        }
        Channel channel = realtime.channels.find(message.get("channel").getAsString());
        if (channel != null) {
            channel.receive(op, message);
        }
    }

    private void setState(ConnectionState next) {
        state = next;
        ConnectionStateListener.ConnectionStateChange change = new ConnectionStateListener.ConnectionStateChange(next);
        realtime.events.execute(() -> {
            for (ConnectionStateListener listener : listeners) {
                listener.onConnectionStateChanged(change);
            }
        });
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}
