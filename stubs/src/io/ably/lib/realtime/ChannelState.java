/*
 * Stand-in for the realtime library (not served here): the states of a channel.
 */
package io.ably.lib.realtime;

public enum ChannelState { initialized, attaching, attached, detached, suspended }
