/*
 * Stand-in for the realtime library (not served here): a client of the small hub in
 * stubs/src/stubs/hub. It connects at once, keeps one channel object per name, and runs every
 * listener on one event thread, in the order the hub's messages arrive.
 */
package io.ably.lib.realtime;

import io.ably.lib.types.AblyException;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.ErrorInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AblyRealtime {
    public final Connection connection;
    public final Channels channels = new Channels();
    final ClientOptions options;
    final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ably-events");
        t.setDaemon(true);
        return t;
    });

    public AblyRealtime(ClientOptions options) throws AblyException {
        if (options == null || options.hub == null || !options.hub.contains(":")) {
            throw new AblyException(new ErrorInfo("Hub address missing"));
        }
        this.options = options;
        connection = new Connection(this);
        connection.connect();
    }

    public void close() {
        connection.close();
    }

    public class Channels {
        private final Map<String, Channel> byName = new ConcurrentHashMap<>();

        public Channel get(String name) {
            return byName.computeIfAbsent(name, n -> new Channel(AblyRealtime.this, n));
        }

        Channel find(String name) {
            return byName.get(name);
        }

        Iterable<Channel> all() {
            return byName.values();
        }
    }
}
