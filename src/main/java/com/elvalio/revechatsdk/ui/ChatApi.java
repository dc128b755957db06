package com.elvalio.revechatsdk.ui;

import android.content.Context;
import android.os.Message;

import com.google.a.l;
import com.elvalio.revechatsdk.Utility.ChatNotifier;
import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.Utility.SocketUrlBuilder;
import com.elvalio.revechatsdk.Utility.Utils;
import com.elvalio.revechatsdk.enums.AgentAvailability;
import com.elvalio.revechatsdk.h.ChatState;
import com.elvalio.revechatsdk.h.LoginState;
import com.elvalio.revechatsdk.g.ChatMessage;
import com.elvalio.revechatsdk.messages.ChatSessionRequest;
import com.elvalio.revechatsdk.g.ChatStartRequest;
import com.elvalio.revechatsdk.g.ClientInfo;
import com.elvalio.revechatsdk.g.StatusMessage;
import com.elvalio.revechatsdk.messages.VisitorDetailsRequest;
import com.elvalio.revechatsdk.g.outgoing.OutgoingMessageFactory;
import com.elvalio.revechatsdk.g.c.MessageSender;
import com.elvalio.revechatsdk.model.OfflineMessage;
import com.elvalio.revechatsdk.model.UserInfo;
import com.elvalio.revechatsdk.i.ChatSession;
import com.elvalio.revechatsdk.socket.SocketEventHandler;
import com.elvalio.revechatsdk.socket.SocketState;
import com.elvalio.revechatsdk.socket.WebSocketManager;
import com.elvalio.revechatsdk.state.AgentAvailabilityManager;
import com.elvalio.revechatsdk.state.ChatStateManager;
import com.elvalio.revechatsdk.storage.PreferenceStorage;

import java.util.UUID;

public class ChatApi {
    public static void connect(Context context) {

        ChatSession chatSession = ChatNotifier.getChatInstance();

        if (chatSession == null) {
            DebugLog.logDebug("ChatApi", "visitor null");
            return;
        }

        // With no stored visitor id, the session keeps whatever token it already had.
        String visitor_id = PreferenceStorage.getVisitorId(context);
        if (visitor_id != null) {
            chatSession.setToken(visitor_id);
        }

        // A missing visitor name gets a random UUID stored as tabId. The same value is reused on
        // later calls while preferences keep it.
        if (chatSession.getVisitorName() == null) {

            String tabId = PreferenceStorage.getTabId(context);
            if (tabId == null) {
                tabId = UUID.randomUUID().toString();
                PreferenceStorage.setTabId(context, tabId);
            }

            DebugLog.logInfo("ChatApi", "tabId:" + tabId);
            chatSession.setVisitorName(tabId);
        }

        // Same rule as the name: a missing email is filled from a persisted random
        // visitorSessionId.
        if (chatSession.getVisitorEmail() == null) {

            String visitorSessionId = PreferenceStorage.getVisitorSessionId(context);
            if (visitorSessionId == null) {
                visitorSessionId = UUID.randomUUID().toString();
                PreferenceStorage.setVisitorSessionId(context, visitorSessionId);
            }

            DebugLog.logInfo("ChatApi", "visitorSessionId:" + visitorSessionId);
            chatSession.setVisitorEmail(visitorSessionId);
        }


        // Only DISCONNECTED opens a new socket. Every other socket state is treated as usable and
        // goes to the else branch.
        if (WebSocketManager.INSTANCE.getState() == SocketState.DISCONNECTED) {
            DebugLog.logDebug("ChatApi", "startWebSocketConnection");
            if (Utils.isNetworkAvailable(context))
                WebSocketManager.INSTANCE.connect(SocketUrlBuilder.generateSocketUrl(), true, new SocketEventHandler(context));
            else
                DebugLog.logDebug("ChatApi", "No internet");
        } else {
            // The UI is notified only when both a chat state and the activity handler exist.
            // Otherwise the else branch just sends a login request on the existing socket.
            if (ChatStateManager.INSTANCE.getState() != null && ReveChatActivity.handler != null) {
                switch (ChatStateManager.INSTANCE.getState()) {
                    case INITIATE:
                        Message.obtain(ReveChatActivity.handler, 2).sendToTarget();
                        break;
                    case IDLE:
                        Message.obtain(ReveChatActivity.handler, 1).sendToTarget();
                        // IDLE falls through to send a login request
                    default:
                        // Reached by IDLE after its handler message and by any state without its
                        // own case. BUSY and CHATTING below end in break, so they never send a
                        // login request.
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

        // All four conditions must hold, or the call does nothing. FEEDBACK and END also allow a
        // new chat, so a visitor can start again after a finished one.
        if ((ChatStateManager.INSTANCE.getState() == ChatState.IDLE || ChatStateManager.INSTANCE.getState() == ChatState.FEEDBACK || ChatStateManager.INSTANCE.getState() == ChatState.END)
                && WebSocketManager.INSTANCE.getState() == SocketState.CONNECTED
                && ChatNotifier.getChatInstance().getLoginState() == LoginState.LOGGED_IN
                && AgentAvailabilityManager.INSTANCE.getState() == AgentAvailability.YES) {
            sendChatRequest();
        }
    }

    public static void sendMessage(String message, int msgSequence) {
        DebugLog.logDebug("ChatApi", "proceedToSendMessage");
        DebugLog.logDebug("ChatApi", "chat state:" + ChatStateManager.INSTANCE.getState());

        // Messages in any other state are dropped without notice. INITIATE is included, so text
        // can go out while the chat request is pending.
        if (ChatStateManager.INSTANCE.getState() == ChatState.CHATTING
                || ChatStateManager.INSTANCE.getState() == ChatState.INITIATE) {
            DebugLog.logDebug("ChatApi", "sending chat message");
            ChatMessage chatMessage = OutgoingMessageFactory.INSTANCE.createChatMessage(message, msgSequence);
            MessageSender.INSTANCE.send(chatMessage);
            // Text messages are recorded in ChatMessageStore. File messages below are not.
            ChatMessageStore.INSTANCE.addMessage(chatMessage);
        }
    }

    public static void sendFileMessage(String fileName, long fileSize, String previewUrl, String thumbUrl) {
        DebugLog.logDebug("ChatApi", "proceedToSendFileMessage");
        DebugLog.logDebug("ChatApi", "chat state:" + ChatStateManager.INSTANCE.getState());

        if (ChatStateManager.INSTANCE.getState() == ChatState.CHATTING
                || ChatStateManager.INSTANCE.getState() == ChatState.INITIATE) {
            DebugLog.logDebug("ChatApi", "sending file chat message");
            ChatMessage chatMessage;
            l fileMsgObj = new l();
            // If a put throws, the exception is only logged and the message is still sent with the
            // fields set so far.
            try {
                fileMsgObj.a("name", fileName);
                fileMsgObj.a("size", fileSize);
                fileMsgObj.a("image", previewUrl);
                fileMsgObj.a("thumb", thumbUrl);
            } catch (Exception e) {
                DebugLog.logException("ChatApi", e);
            }
            chatMessage = OutgoingMessageFactory.INSTANCE.createFileMessage(fileMsgObj, 117);
            MessageSender.INSTANCE.send(chatMessage);
        }
    }


    /**
     * No chat or socket state is checked, and the result is always true.
     */
    public static boolean sendOfflineMessage(OfflineMessage modelMessage) {

        VisitorDetailsRequest outgoingMessage;

        outgoingMessage = OutgoingMessageFactory.INSTANCE.createVisitorDetailsRequest(modelMessage);
        MessageSender.INSTANCE.send(outgoingMessage);

        System.out.println("offline message sent !");

        return true;
    }


    /**
     * Order: the visitor card goes first, then the "initiate" session request. The state becomes
     * INITIATE after both sends, and no preconditions are checked here.
     */
    public static void sendChatRequest() {
        System.out.println("sendChatRequest");
        UserInfo userInfo = new UserInfo();
        userInfo.setUserName(ChatNotifier.getChatInstance().getUserName());
        userInfo.setSessionId(ChatNotifier.getChatInstance().getSessionId());
        userInfo.setUserId(ChatNotifier.getChatInstance().getUserId());

        ChatStartRequest chatStartRequest = OutgoingMessageFactory.INSTANCE.createVCardRequest(userInfo);
        MessageSender.INSTANCE.send(chatStartRequest);


        ChatSessionRequest messageStanza;

        messageStanza = OutgoingMessageFactory.INSTANCE.createChatSessionRequest("initiate");
        MessageSender.INSTANCE.send(messageStanza);

        ChatStateManager.INSTANCE.setState(ChatState.INITIATE);
    }

    public static void closeChat() {
        DebugLog.logDebug("ChatApi", "proceedToCloseChat");

        // Only an active chat sends "terminate" and leaves the socket open. In every other state
        // the socket is closed directly.
        if (ChatStateManager.INSTANCE.getState() == ChatState.CHATTING) {
            DebugLog.logDebug("ChatApi", "ChatState:Chatting");

            ChatSessionRequest messageStanza;

            messageStanza = OutgoingMessageFactory.INSTANCE.createChatSessionRequest("terminate");
            MessageSender.INSTANCE.send(messageStanza);

        } else {
            closeConnection();
        }

    }

    /**
     * Typing status is sent only while CHATTING. The flag is passed as the string "true" or
     * "false".
     */
    public static void sendTypingStarted() {
        if (ChatStateManager.INSTANCE.getState() == ChatState.CHATTING) {
            StatusMessage statusMessage;
            statusMessage = OutgoingMessageFactory.INSTANCE.createSessionResumeRequest("true");
            MessageSender.INSTANCE.send(statusMessage);
        }
    }

    public static void sendTypingStopped() {
        if (ChatStateManager.INSTANCE.getState() == ChatState.CHATTING) {
            StatusMessage statusMessage;
            statusMessage = OutgoingMessageFactory.INSTANCE.createSessionResumeRequest("false");
            MessageSender.INSTANCE.send(statusMessage);
        }
    }

    public static void closeConnection() {

        // Closing only acts on a CONNECTED socket. In any other state this just logs.
        if (WebSocketManager.INSTANCE.getState() == SocketState.CONNECTED) {
            DebugLog.logDebug("ChatApi", "closing chat");
            WebSocketManager.INSTANCE.closeSocket();
        } else {
            DebugLog.logDebug("ChatApi", "socket is not connected");
        }
    }

}
