/*
 * Stand-in for the shop's customer tablet (a device not available here): a console program that
 * connects to the realtime hub as the shop's tablet (device id and token from the service's data
 * file), attaches the shop channel, enters presence and prints every message it receives. Each line
 * typed is published as a "data" message, or as a "command" message when it starts with
 * "command ". In a line, {desktop} stands for the id of the other device present on the channel.
 * Stopping it leaves presence. Arguments: the shop id (the first shop by default).
 */
package stubs.tablet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.ChannelState;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Tablet {
    private static volatile String desktop = "";

    public static void main(String[] args) throws IOException, AblyException {
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get(
                System.getProperty("service.data", "stubs/data/loyalty-data.json")))).getAsJsonObject();
        JsonObject shop = null;
        for (JsonElement element : data.getAsJsonArray("shops")) {
            if (shop == null || (args.length > 0 && element.getAsJsonObject().get("id").getAsString().equals(args[0]))) {
                shop = element.getAsJsonObject();
            }
        }
        String shopId = shop.get("id").getAsString();
        String deviceId = shop.get("tablet_device_id").getAsString();

        ClientOptions options = new ClientOptions();
        options.clientId = deviceId;
        options.token = shop.get("tablet_token").getAsString();
        options.echoMessages = false;
        AblyRealtime ably = new AblyRealtime(options);
        ably.connection.on(change -> System.out.println("[tablet] connection " + change.current));
        Channel channel = ably.channels.get(shopId);
        channel.on(change -> {
            System.out.println("[tablet] channel " + shopId + " " + change.current);
            if (change.current == ChannelState.attached) {
                try {
                    channel.presence.enterClient(deviceId, null, printing("presence entered as " + deviceId));
                } catch (AblyException e) {
                    System.out.println("[tablet] " + e.getMessage());
                }
            }
        });
        channel.presence.subscribe(presence -> {
            System.out.println("[tablet] presence " + presence.action + " " + presence.clientId);
            if (!presence.clientId.equals(deviceId) && presence.action != PresenceMessage.Action.leave) {
                desktop = presence.clientId;
            }
        });
        channel.subscribe(message -> System.out.println("[tablet] <- " + message.name + " from " + message.clientId + ": " + message.data));
        Runtime.getRuntime().addShutdownHook(new Thread(ably::close));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim().replace("{desktop}", desktop);
            if (line.isEmpty()) {
                continue;
            }
            boolean command = line.startsWith("command ");
            String payload = command ? line.substring("command ".length()) : line;
            channel.publish(new Message(command ? "command" : "data", payload, deviceId), printing("-> " + payload));
        }
        ably.close();
    }

    private static CompletionListener printing(String done) {
        return new CompletionListener() {
            @Override
            public void onSuccess() {
                System.out.println("[tablet] " + done);
            }

            @Override
            public void onError(ErrorInfo reason) {
                System.out.println("[tablet] failed: " + reason.message);
            }
        };
    }
}
