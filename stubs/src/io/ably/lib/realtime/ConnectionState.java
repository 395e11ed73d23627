/*
 * Stand-in for the realtime library (not served here): the states of a connection.
 */
package io.ably.lib.realtime;

public enum ConnectionState { initialized, connecting, connected, disconnected, closing, closed, failed }
