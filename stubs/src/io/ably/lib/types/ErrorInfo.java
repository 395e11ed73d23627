/*
 * Stand-in for the realtime library (not served here): an error's message and code.
 */
package io.ably.lib.types;

public class ErrorInfo {
    public String message;
    public int code;

    public ErrorInfo(String message, int code) {
        this.message = message;
        this.code = code;
    }

    @Override
    public String toString() {
        return "ErrorInfo{code=" + code + ", message=" + message + "}";
    }
}
