/*
 * Stand-in for the realtime library (not served here): the error its calls throw, carrying an
 * ErrorInfo.
 */
package io.ably.lib.types;

public class AblyException extends Exception {
    public final ErrorInfo errorInfo;

    public AblyException(ErrorInfo errorInfo) {
        super(errorInfo.message);
        this.errorInfo = errorInfo;
    }
}
