/*
 * Stand-in for the realtime library (not served here): a message published on a channel.
 */
package io.ably.lib.types;

public class Message {
    public String name;
    public Object data;
    public String clientId;

    public Message(String name, Object data, String clientId) {
        this.name = name;
        this.data = data;
        this.clientId = clientId;
    }
}
