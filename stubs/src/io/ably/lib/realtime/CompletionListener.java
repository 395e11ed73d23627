/*
 * Stand-in for the realtime library (not served here): told when the hub confirms or refuses an
 * operation.
 */
package io.ably.lib.realtime;

import io.ably.lib.types.ErrorInfo;

public interface CompletionListener {
    void onSuccess();

    void onError(ErrorInfo reason);
}
