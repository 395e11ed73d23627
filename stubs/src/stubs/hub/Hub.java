/*
 * Stand-in for the realtime message service (not available here): a small hub on this machine that
 * the realtime stand-in client talks to, a line of JSON per message. A connection shows a token
 * that the hub's token check accepts; a message published on a channel reaches every other
 * connection attached to it (the sender too when it asked for echoes); presence enter and leave
 * reach every attached connection, and a new attach first gets the members present. A dropped
 * connection leaves the presence it entered.
 */
package stubs.hub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public class Hub {
    private final ServerSocket server;
    private final Predicate<String> tokenCheck;
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();
    private volatile BiConsumer<String, String> observer = (channel, data) -> { };

    public Hub(int port, Predicate<String> tokenCheck) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.tokenCheck = tokenCheck;
        Thread acceptor = new Thread(this::accept, "hub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("[hub] listening on port " + server.getLocalPort());
    }

    /**
     * Told of every data message published by a client, with its channel.
     */
    public void setObserver(BiConsumer<String, String> observer) {
        this.observer = observer;
    }

    /**
     * Publishes on behalf of the service, to every connection attached to the channel.
     */
    public void publish(String channel, String name, String data) {
        broadcast(channel, message(channel, name, data, null), null);
    }

    /** Sends to every connection attached to the channel but the one skipped. */
    private void broadcast(String channel, JsonObject json, Client skipped) {
        for (Client client : clients) {
            if (client != skipped && client.channels.contains(channel)) {
                client.send(json);
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Client client = new Client(socket);
                Thread thread = new Thread(client::run, "hub-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static JsonObject message(String channel, String name, String data, String clientId) {
        JsonObject json = new JsonObject();
        json.addProperty("op", "message");
        json.addProperty("channel", channel);
        json.addProperty("name", name);
        json.addProperty("data", data);
        if (clientId != null) {
            json.addProperty("clientId", clientId);
        }
        return json;
    }

    private static JsonObject presence(String channel, String action, String clientId) {
        JsonObject json = new JsonObject();
        json.addProperty("op", "presence");
        json.addProperty("channel", channel);
        json.addProperty("action", action);
        json.addProperty("clientId", clientId);
        return json;
    }

    private class Client {
        private final Socket socket;
        private PrintWriter out;
        private String clientId;
        private boolean echo;
        private final Set<String> channels = ConcurrentHashMap.newKeySet();
        /** channel name to the client ids this connection entered there */
        private final Map<String, Set<String>> entered = new ConcurrentHashMap<>();

        Client(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                JsonObject hello = JsonParser.parseString(in.readLine()).getAsJsonObject();
                String token = hello.has("token") && !hello.get("token").isJsonNull() ? hello.get("token").getAsString() : null;
                if (token == null || !tokenCheck.test(token)) {
                    JsonObject refused = new JsonObject();
                    refused.addProperty("op", "error");
                    refused.addProperty("code", 40142);
                    send(refused);
                    return;
                }
                clientId = hello.has("clientId") && !hello.get("clientId").isJsonNull() ? hello.get("clientId").getAsString() : null;
                echo = hello.get("echo").getAsBoolean();
                clients.add(this);
                JsonObject connected = new JsonObject();
                connected.addProperty("op", "connected");
                send(connected);
                System.out.println("[hub] " + clientId + " connected");
                for (String line; (line = in.readLine()) != null; ) {
                    handle(JsonParser.parseString(line).getAsJsonObject());
                }
            } catch (IOException | RuntimeException e) {
                // the connection is gone: cleaned up below
            } finally {
                clients.remove(this);
                for (String channel : entered.keySet()) {
                    // Members entered by a dropped connection leave at once here, where the
                    // service keeps them for a short grace period after an abrupt disconnection.
                    leave(channel);
                }
                close();
                System.out.println("[hub] " + clientId + " disconnected");
            }
        }

        private void handle(JsonObject request) {
            String op = request.get("op").getAsString();
            String channel = request.get("channel").getAsString();
            switch (op) {
                case "attach":
                    channels.add(channel);
                    JsonObject attached = new JsonObject();
                    attached.addProperty("op", "attached");
                    attached.addProperty("channel", channel);
                    send(attached);
                    for (Client other : clients) {
                        for (String member : other.entered.getOrDefault(channel, Set.of())) {
                            send(presence(channel, "present", member));
                        }
                    }
                    break;
                case "detach":
                    channels.remove(channel);
                    leave(channel);
                    break;
                case "publish":
                    String sender = request.has("clientId") ? request.get("clientId").getAsString() : clientId;
                    JsonObject message = message(channel, request.get("name").getAsString(), request.get("data").getAsString(), sender);
                    System.out.println("[hub] " + channel + " <- " + sender + " " + request.get("name").getAsString() + " " + request.get("data").getAsString());
                    broadcast(channel, message, echo ? null : this);
                    // Every publish and enter is acknowledged: this hub never sends a nack and
                    // checks no capability, so a connection may enter any client id on any
                    // channel, attached or not, where the service refuses what a token's
                    // capability does not allow.
                    ack(request);
                    if (request.get("name").getAsString().equals("data")) {
                        observer.accept(channel, request.get("data").getAsString());
                    }
                    break;
                case "enter":
                    String member = request.get("clientId").getAsString();
                    entered.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(member);
                    broadcast(channel, presence(channel, "enter", member), null);
                    ack(request);
                    break;
                default:
                    break;
            }
        }

        private void leave(String channel) {
            Set<String> members = entered.remove(channel);
            for (String member : members == null ? new HashSet<String>() : members) {
                broadcast(channel, presence(channel, "leave", member), null);
            }
        }

        private void ack(JsonObject request) {
            JsonObject ack = new JsonObject();
            ack.addProperty("op", "ack");
            ack.addProperty("id", request.get("id").getAsInt());
            send(ack);
        }

        synchronized void send(JsonObject json) {
            if (out != null) {
                out.println(json);
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
