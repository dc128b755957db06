/*
 * Turns socket events into app state. On open it marks the connection CONNECTED, notifies
 * LocalMessageHandler and sends a login request. On close or error it marks the connection
 * DISCONNECTED, sets the login state to LOGGED_OUT, stops the ping timer and notifies
 * LocalMessageHandler that the connection is down. Each incoming text message goes to
 * ServerMessageParser together with the stored context.
 */
package com.elvalio.revechatsdk.websocket;

import android.content.Context;

import com.elvalio.revechatsdk.Utility.ChatNotifier;
import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.g.ClientInfo;
import com.elvalio.revechatsdk.g.incoming.ServerMessageParser;
import com.elvalio.revechatsdk.g.outgoing.OutgoingMessageFactory;
import com.elvalio.revechatsdk.g.c.MessageSender;
import com.elvalio.revechatsdk.h.LoginState;
import com.elvalio.revechatsdk.ui.LocalMessageHandler;

import org.json.JSONException;

public class WebSocketEventHandler implements WebSocketListener {

    Context context;

    public WebSocketEventHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onOpen() {

        DebugLog.logInfo("WebSocketEventHandler", "ws conn opened");
        // The state becomes CONNECTED before LocalMessageHandler is notified and before the login
        // request is sent.
        ConnectionManager.INSTANCE.setState(ConnectionState.CONNECTED);
        LocalMessageHandler.INSTANCE.onConnected();

        ClientInfo clientInfo = OutgoingMessageFactory.INSTANCE.createLoginRequest();
        MessageSender.INSTANCE.send(clientInfo);

    }

    @Override
    public void onClose(int code, String reason) {

        DebugLog.logInfo("WebSocketEventHandler", "onClose");
        DebugLog.logInfo("WebSocketEventHandler", code + " " + reason);


        // onClose and onError run the same teardown, so the cleanup does not depend on which
        // callback the socket fires.
        ConnectionManager.INSTANCE.setState(ConnectionState.DISCONNECTED);
        ChatNotifier.getChatInstance().setLoginState(LoginState.LOGGED_OUT);
        ConnectionManager.INSTANCE.stopPingTimer();

        LocalMessageHandler.INSTANCE.onDisconnected();
    }

    @Override
    public void onMessage(String message) {

        try {
            DebugLog.logInfo("WebSocketEventHandler", "onMessage:" + message);
            // JSON parse errors are logged and the message is dropped. Other exceptions pass
            // through to the socket callback.
            ServerMessageParser.INSTANCE.parseMessage(context, message);
        } catch (JSONException e) {
            DebugLog.logException("WebSocketEventHandler", e);
        }
    }

    @Override
    public void onError(Throwable ex) {

        DebugLog.logInfo("WebSocketEventHandler", "onError");

        DebugLog.logInfo("WebSocketEventHandler", "onError---------------------------my log");


        ConnectionManager.INSTANCE.setState(ConnectionState.DISCONNECTED);
        ChatNotifier.getChatInstance().setLoginState(LoginState.LOGGED_OUT);
        ConnectionManager.INSTANCE.stopPingTimer();

        LocalMessageHandler.INSTANCE.onDisconnected();

    }

}
