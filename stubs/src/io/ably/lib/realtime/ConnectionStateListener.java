/*
 * Stand-in for the realtime library (not served here): told of every change of connection state.
 */
package io.ably.lib.realtime;

public interface ConnectionStateListener {
    void onConnectionStateChanged(ConnectionStateChange state);

    class ConnectionStateChange {
        public final ConnectionState current;

        public ConnectionStateChange(ConnectionState current) {
            this.current = current;
        }
    }
}
