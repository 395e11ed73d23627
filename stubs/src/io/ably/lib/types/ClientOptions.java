/*
 * Stand-in for the realtime library (not served here): the options a client connects with. The
 * hub's address is the setting "ably.hub" (host:port), by default this machine's port 5001.
 */
package io.ably.lib.types;

import io.ably.lib.rest.Auth;

public class ClientOptions {
    public Auth.TokenCallback authCallback;
    public String clientId;
    public String token;
    public boolean echoMessages = true;
    public String hub = System.getProperty("ably.hub", "localhost:5001");

    @Override
    public String toString() {
        return "ClientOptions{clientId=" + clientId + ", echoMessages=" + echoMessages + ", hub=" + hub + "}";
    }
}
