/*
 * Stand-in for the realtime library (not served here): the error its calls throw, with the
 * message of an ErrorInfo.
 */
package io.ably.lib.types;

public class AblyException extends Exception {
    public AblyException(ErrorInfo errorInfo) {
        super(errorInfo.message);
    }
}
