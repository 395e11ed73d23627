/*
 * Stand-in for the realtime library (not served here): an error's message.
 */
package io.ably.lib.types;

public class ErrorInfo {
    public String message;

    public ErrorInfo(String message) {
        this.message = message;
    }
}
