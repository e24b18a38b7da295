package com.solvilio.dataman.sdk;

/** The connection state of a reader. */
public enum ConnectionState {
    /**
     * Connecting ends in Connected, or in Disconnected when the connect fails.
     */
    Disconnected, Connecting, Connected, Disconnecting
}
