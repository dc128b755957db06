/*
 * Static entry points that drive the chat SDK's visitor-side protocol over a shared WebSocket.
 * connect() fills the ChatSession's token, tab id and vsid from ChatPreferences, then either opens
 * the socket or, if it is already open, replays the current chat state to ReveChatActivity.handler
 * and/or sends a login request. The other methods check the ChatManager singleton's ChatState
 * (and, for requests, connection, login and user state) before building a stanza with
 * OutgoingMessageFactory and handing it to MessageSender. sendChatRequest() moves the state to
 * INITIATE, which is one of the two states in which sendMessage() and sendFileMessage() will send.
 */
package com.elvalio.revechatsdk.ui;

import android.content.Context;
import android.os.Message;

import com.google.gson.JsonObject;
import com.elvalio.revechatsdk.Utility.ChatNotifier;
import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.Utility.Constant;
import com.elvalio.revechatsdk.Utility.Utils;
import com.elvalio.revechatsdk.h.YesNo;
import com.elvalio.revechatsdk.h.ChatState;
import com.elvalio.revechatsdk.h.LoginState;
import com.elvalio.revechatsdk.g.ChatMessage;
import com.elvalio.revechatsdk.g.MessageStanza;
import com.elvalio.revechatsdk.g.ChatStartRequest;
import com.elvalio.revechatsdk.g.ClientInfo;
import com.elvalio.revechatsdk.g.StatusMessage;
import com.elvalio.revechatsdk.g.EmailMessage;
import com.elvalio.revechatsdk.g.outgoing.OutgoingMessageFactory;
import com.elvalio.revechatsdk.g.c.MessageSender;
import com.elvalio.revechatsdk.model.MessageInfo;
import com.elvalio.revechatsdk.model.UserInfo;
import com.elvalio.revechatsdk.i.ChatSession;
import com.elvalio.revechatsdk.websocket.WebSocketEventHandler;
import com.elvalio.revechatsdk.websocket.ConnectionState;
import com.elvalio.revechatsdk.websocket.ConnectionManager;
import com.elvalio.revechatsdk.session.UserSession;
import com.elvalio.revechatsdk.session.ChatManager;
import com.elvalio.revechatsdk.storage.ChatPreferences;

import java.util.UUID;

public class ChatApi {
    /**
     * Does nothing without a ChatSession from ChatNotifier. Ids are written only when the session
     * lacks them, so repeated calls keep the same session values.
     */
    public static void connect(Context context) {

        ChatSession chatSession = ChatNotifier.getChatInstance();

        if (chatSession == null) {
            DebugLog.logDebug("ChatApi", "visitor null");
            return;
        }

        String visitor_id = ChatPreferences.getVisitorId(context);
        // A null stored visitor id leaves the session's existing token untouched.
        if (visitor_id != null) {
            chatSession.setToken(visitor_id);
        }

        // A missing tab id gets a random UUID stored as tabId. The same value is reused on
        // later calls while preferences keep it.
        if (chatSession.getTabId() == null) {

            String tabId = ChatPreferences.getTabId(context);
            if (tabId == null) {
                tabId = UUID.randomUUID().toString();
                ChatPreferences.setTabId(context, tabId);
            }

            DebugLog.logInfo("ChatApi", "tabId:" + tabId);
            chatSession.setTabId(tabId);
        }

        // Same rule as the tab id: a missing vsid is filled from a persisted random
        // visitorSessionId.
        if (chatSession.getVsid() == null) {

            String visitorSessionId = ChatPreferences.getVisitorSessionId(context);
            if (visitorSessionId == null) {
                visitorSessionId = UUID.randomUUID().toString();
                ChatPreferences.setVisitorSessionId(context, visitorSessionId);
            }

            DebugLog.logInfo("ChatApi", "visitorSessionId:" + visitorSessionId);
            chatSession.setVsid(visitorSessionId);
        }


        // Any connection state other than DISCONNECTED takes the else branch and goes through the
        // state replay or the login path below instead of opening a second socket.
        if (ConnectionManager.INSTANCE.getState() == ConnectionState.DISCONNECTED) {
            DebugLog.logDebug("ChatApi", "startWebSocketConnection");
            // Without network the call only logs and returns, so the caller must call connect()
            // again later to open the socket.
            if (Utils.isNetworkAvailable(context))
                ConnectionManager.INSTANCE.connect(Constant.generateSocketUrl(), true, new WebSocketEventHandler(context));
            else
                DebugLog.logDebug("ChatApi", "No internet");
        } else {
            // The handler receives a bare message code for the chat state. If either the state or
            // the handler is null, the else branch sends only the login request and sends no
            // handler message.
            if (ChatManager.INSTANCE.getState() != null && ReveChatActivity.handler != null) {
                switch (ChatManager.INSTANCE.getState()) {
                    case INITIATE:
                        Message.obtain(ReveChatActivity.handler, 2).sendToTarget();
                        break;
                    case IDLE:
                        Message.obtain(ReveChatActivity.handler, 1).sendToTarget();
                        // IDLE falls through to send a login request
                    default:
                        ClientInfo clientInfo;
                        clientInfo = OutgoingMessageFactory.INSTANCE.createLoginRequest();
                        MessageSender.INSTANCE.send(clientInfo);
                        break;
                    case BUSY:
                        Message.obtain(ReveChatActivity.handler, 5).sendToTarget();
                        break;
                    case CHATTING:
                        Message.obtain(ReveChatActivity.handler, 3).sendToTarget();
                        break;
                }
            } else {
                ClientInfo clientInfo = OutgoingMessageFactory.INSTANCE.createLoginRequest();
                MessageSender.INSTANCE.send(clientInfo);
            }

        }
    }

    public static void proceedToRequest() {
        DebugLog.logDebug("ChatApi", "proceedToRequest");

        // Sends a chat request only when all four conditions hold. The chat state must be IDLE,
        // FEEDBACK or END, so a request that is already INITIATE, or a chat that is CHATTING, is
        // not requested twice.
        if ((ChatManager.INSTANCE.getState() == ChatState.IDLE || ChatManager.INSTANCE.getState() == ChatState.FEEDBACK || ChatManager.INSTANCE.getState() == ChatState.END)
                && ConnectionManager.INSTANCE.getState() == ConnectionState.CONNECTED
                && ChatNotifier.getChatInstance().getLoginState() == LoginState.LOGGED_IN
                && UserSession.INSTANCE.getState() == YesNo.YES) {
            sendChatRequest();
        }
    }

    public static void sendMessage(String message, int msgSequence) {
        DebugLog.logDebug("ChatApi", "proceedToSendMessage");
        DebugLog.logDebug("ChatApi", "chat state:" + ChatManager.INSTANCE.getState());

        // Outside CHATTING and INITIATE the text is dropped without any notice to the caller. Sent
        // messages are also recorded in ChatMessageStore.
        if (ChatManager.INSTANCE.getState() == ChatState.CHATTING
                || ChatManager.INSTANCE.getState() == ChatState.INITIATE) {
            DebugLog.logDebug("ChatApi", "sending chat message");
            ChatMessage chatMessage = OutgoingMessageFactory.INSTANCE.createChatMessage(message, msgSequence);
            MessageSender.INSTANCE.send(chatMessage);
            ChatMessageStore.INSTANCE.addMessage(chatMessage);
        }
    }

    public static void sendFileMessage(String fileName, long fileSize, String previewUrl, String thumbUrl) {
        DebugLog.logDebug("ChatApi", "proceedToSendFileMessage");
        DebugLog.logDebug("ChatApi", "chat state:" + ChatManager.INSTANCE.getState());

        // Accepts the same two states as sendMessage(), but the file message is not added to
        // ChatMessageStore.
        if (ChatManager.INSTANCE.getState() == ChatState.CHATTING
                || ChatManager.INSTANCE.getState() == ChatState.INITIATE) {
            DebugLog.logDebug("ChatApi", "sending file chat message");
            ChatMessage chatMessage;
            JsonObject fileMsgObj = new JsonObject();
            // Each value goes into the JSON object under its own key: name, size, image and thumb.
            // A null URL is passed to addProperty as it stands.
            try {
                fileMsgObj.addProperty("name", fileName);
                fileMsgObj.addProperty("size", fileSize);
                fileMsgObj.addProperty("image", previewUrl);
                fileMsgObj.addProperty("thumb", thumbUrl);
            } catch (Exception e) {
                DebugLog.logException("ChatApi", e);
            }
            // Uses the fixed value 117 as the second argument, where sendMessage() passes the
            // caller's sequence number.
            chatMessage = OutgoingMessageFactory.INSTANCE.createChatMessage(fileMsgObj, 117);
            MessageSender.INSTANCE.send(chatMessage);
        }
    }


    /**
     * Sends without checking chat, connection or login state. It returns true whether or not the
     * send succeeds.
     */
    public static boolean sendOfflineMessage(MessageInfo modelMessage) {

        EmailMessage outgoingMessage;

        outgoingMessage = OutgoingMessageFactory.INSTANCE.createVisitorDetailsRequest(modelMessage);
        MessageSender.INSTANCE.send(outgoingMessage);

        System.out.println("offline message sent !");

        return true;
    }


    /**
     * Takes name, email and phone from the current ChatSession. The vCard is sent before the
     * "initiate" session request.
     */
    public static void sendChatRequest() {
        System.out.println("sendChatRequest");
        UserInfo userInfo = new UserInfo();
        userInfo.setName(ChatNotifier.getChatInstance().getName());
        userInfo.setEmail(ChatNotifier.getChatInstance().getEmail());
        userInfo.setPhone(ChatNotifier.getChatInstance().getPhone());

        ChatStartRequest chatStartRequest = OutgoingMessageFactory.INSTANCE.createVCardRequest(userInfo);
        MessageSender.INSTANCE.send(chatStartRequest);


        MessageStanza messageStanza;

        messageStanza = OutgoingMessageFactory.INSTANCE.createChatSessionRequest("initiate");
        MessageSender.INSTANCE.send(messageStanza);

        // Sets INITIATE right after the two sends, without waiting for any reply. This lets
        // sendMessage() send at once and stops proceedToRequest() from sending a second request.
        ChatManager.INSTANCE.setState(ChatState.INITIATE);
    }

    public static void closeChat() {
        DebugLog.logDebug("ChatApi", "proceedToCloseChat");

        // While CHATTING, only a "terminate" request is sent and the socket stays open. In every
        // other state the socket is closed instead.
        if (ChatManager.INSTANCE.getState() == ChatState.CHATTING) {
            DebugLog.logDebug("ChatApi", "ChatState:Chatting");

            MessageStanza messageStanza;

            messageStanza = OutgoingMessageFactory.INSTANCE.createChatSessionRequest("terminate");
            MessageSender.INSTANCE.send(messageStanza);

        } else {
            closeConnection();
        }

    }

    /**
     * Sends the typing flag as the string "true", and only while CHATTING.
     */
    public static void sendTypingStarted() {
        if (ChatManager.INSTANCE.getState() == ChatState.CHATTING) {
            StatusMessage statusMessage;
            statusMessage = OutgoingMessageFactory.INSTANCE.createSessionResumeRequest("true");
            MessageSender.INSTANCE.send(statusMessage);
        }
    }

    /**
     * Same as sendTypingStarted() but sends the string "false".
     */
    public static void sendTypingStopped() {
        if (ChatManager.INSTANCE.getState() == ChatState.CHATTING) {
            StatusMessage statusMessage;
            statusMessage = OutgoingMessageFactory.INSTANCE.createSessionResumeRequest("false");
            MessageSender.INSTANCE.send(statusMessage);
        }
    }

    public static void closeConnection() {

        // Only a CONNECTED socket is closed. In any other connection state the call only logs.
        if (ConnectionManager.INSTANCE.getState() == ConnectionState.CONNECTED) {
            DebugLog.logDebug("ChatApi", "closing chat");
            ConnectionManager.INSTANCE.closeSocket();
        } else {
            DebugLog.logDebug("ChatApi", "socket is not connected");
        }
    }

}
