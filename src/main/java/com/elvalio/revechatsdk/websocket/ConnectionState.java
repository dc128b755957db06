/*
 * Lifecycle states of the websocket connection; ConnectionManager starts in DISCONNECTED and only
 * opens a new client from that state.
 */
package com.elvalio.revechatsdk.websocket;

public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTED
}
