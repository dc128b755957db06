/*
 * Wraps a websocket from the async HTTP client library and forwards its events to a
 * WebSocketListener. connect starts an asynchronous handshake. On success it registers the message
 * and close callbacks, stores the socket and calls onOpen; on failure it calls onError. socket
 * stays null until a handshake succeeds, so send and close need a completed connect.
 */
package com.elvalio.revechatsdk.websocket;

import com.elvalio.revechatsdk.Utility.Constant;
import com.elvalio.revechatsdk.Utility.DebugLog;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

public class WebSocketClient {

    WebSocket socket;
    private WebSocketListener eventHandler;

    public WebSocketClient(WebSocketListener eventHandler) {
        DebugLog.logDebug("KoushWebSocketClient", "KoushWebSocketClient");
        this.eventHandler = eventHandler;
    }


    public void connect() {
        DebugLog.logDebug("KoushWebSocketClient", "Connect");


        // The URL comes from Constant.generateSocketUrl() and the protocol is "my-protocol"; the
        // result arrives later through this callback.
        AsyncHttpClient.getDefaultInstance().websocket(Constant.generateSocketUrl(), "my-protocol", new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket s) {
                DebugLog.logDebug("KoushWebSocketClient", "onCompleted");
                // On a failed handshake, socket stays unset and onOpen is not called.
                if (ex != null) {
                    DebugLog.logError("KoushWebSocketClient", "Exception Message:" + ex.getMessage());
                    DebugLog.logException("KoushWebSocketClient", ex);
                    eventHandler.onError(ex);
                    return;
                }

                // The callbacks are attached before onOpen so that replies to anything the
                // listener sends in onOpen are delivered.
                s.setStringCallback(messageListener);
                s.setClosedCallback(closeListener);
                socket = s;
                eventHandler.onOpen();
            }
        });

    }

    /**
     * Passes each text frame to the listener unchanged.
     */
    WebSocket.StringCallback messageListener = new WebSocket.StringCallback() {
        @Override
        public void onStringAvailable(String s) {
            DebugLog.logDebug("KoushWebSocketClient", "onMessage:" + s);
            eventHandler.onMessage(s);
        }
    };

    /**
     * A close with an exception goes to onError and a clean close goes to onClose(0, "complete"),
     * so each close reaches the listener through exactly one of the two.
     */
    CompletedCallback closeListener = new CompletedCallback() {
        @Override
        public void onCompleted(Exception ex) {
            DebugLog.logDebug("KoushWebSocketClient", "onCompleted");

            if (ex != null) {
                DebugLog.logException("KoushWebSocketClient", ex);
                eventHandler.onError(ex);
            } else {
                eventHandler.onClose(0, "complete");
            }
        }
    };


    public void send(String message) {
        DebugLog.logDebug("KoushWebSocketClient", "send:" + message);
        socket.send(message);
    }

    public void close() {
        DebugLog.logDebug("KoushWebSocketClient", "revechatsdk_close");
        socket.close();
    }


}
