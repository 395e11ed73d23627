/*
 * Stand-in for the realtime library (not served here): told of every change of a channel's state.
 */
package io.ably.lib.realtime;

import io.ably.lib.types.ErrorInfo;

public interface ChannelStateListener {
    void onChannelStateChanged(ChannelStateChange state);

    class ChannelStateChange {
        public final ChannelState current;
        public final ErrorInfo reason;

        public ChannelStateChange(ChannelState current, ErrorInfo reason) {
            this.current = current;
            this.reason = reason;
        }
    }
}
