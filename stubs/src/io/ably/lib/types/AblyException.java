/*
 * Stand-in for the realtime library (not served here): the error its calls throw, with the
 * message of an ErrorInfo, or of the cause it wraps.
 */
package io.ably.lib.types;

public class AblyException extends Exception {
    public AblyException(ErrorInfo errorInfo) {
        super(errorInfo.message);
    }

    private AblyException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public static AblyException fromThrowable(Throwable cause) {
        return new AblyException(cause);
    }
}
