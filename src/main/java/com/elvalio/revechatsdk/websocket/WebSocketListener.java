/*
 * Callbacks that WebSocketClient uses to report open, text message, close and error events to its
 * owner.
 */
package com.elvalio.revechatsdk.websocket;

public interface WebSocketListener {

    public void onOpen();

    public void onClose(int code, String reason);

    public void onMessage(String message);

    public void onError(Throwable error);
}
