package com.elvalio.revechatsdk.websocket;

import com.c.a.c.y;
import com.elvalio.revechatsdk.Utility.Constant;
import com.elvalio.revechatsdk.Utility.DebugLog;

/**
 * Wraps one socket connection and forwards its events to a WebSocketListener.
 */
public class WebSocketClient {

    /**
     * Null until the connect callback succeeds. send and close need a successful connect first.
     */
    y socket;
    private WebSocketListener eventHandler;

    public WebSocketClient(WebSocketListener eventHandler) {
        DebugLog.logDebug("KoushWebSocketClient", "KoushWebSocketClient");
        this.eventHandler = eventHandler;
    }


    public void connect() {
        DebugLog.logDebug("KoushWebSocketClient", "Connect");


        // The callback runs once per attempt. On failure the listener gets onError and no socket
        // is stored.
        com.c.a.c.a_2.a().a(Constant.generateSocketUrl(), "my-protocol", new com.c.a.c.a_2.b_2() {
            @Override
            public void a(Exception ex, y s) {
                DebugLog.logDebug("KoushWebSocketClient", "onCompleted");
                if (ex != null) {
                    DebugLog.logError("KoushWebSocketClient", "Exception Message:" + ex.getMessage());
                    DebugLog.logException("KoushWebSocketClient", ex);
                    eventHandler.onError(ex);
                    return;
                }

                // Listeners are attached before onOpen. Replies to the login request that onOpen
                // sends are then not missed.
                s.a(messageListener);
                s.a(closeListener);
                socket = s;
                eventHandler.onOpen();
            }
        });

    }

    y.c_2 messageListener = new y.c_2() {
        @Override
        public void a(String s) {
            DebugLog.logDebug("KoushWebSocketClient", "onMessage:" + s);
            eventHandler.onMessage(s);
        }
    };

    /**
     * A non-null exception is reported as onError. A clean close is reported as onClose with code
     * 0.
     */
    com.c.a.a.a_2 closeListener = new com.c.a.a.a_2() {
        @Override
        public void a(Exception ex) {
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
        socket.a(message);
    }

    public void close() {
        DebugLog.logDebug("KoushWebSocketClient", "revechatsdk_close");
        socket.d();
    }


}
