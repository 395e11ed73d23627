/*
 * Stand-in for the realtime library (not served here): told of every change of a channel's state.
 */
package io.ably.lib.realtime;

import io.ably.lib.types.ErrorInfo;

public interface ChannelStateListener {
    void onChannelStateChanged(ChannelStateChange state);

    class ChannelStateChange {
        public final ChannelState previous;
        public final ChannelState current;
        public final ErrorInfo reason;

        public ChannelStateChange(ChannelState previous, ChannelState current, ErrorInfo reason) {
            this.previous = previous;
            this.current = current;
            this.reason = reason;
        }
    }
}
