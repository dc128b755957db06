package com.elvalio.revechatsdk.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.g.ChatMessage;

/**
 * Hands protocol events to the chat screen. Each call posts one message with the matching what
 * code to ReveChatActivity.handler, which runs it on the main thread. The socket library calls in
 * on its own thread, so nothing here touches views. While no chat screen exists the handler is null
 * and the event is dropped.
 */
public enum LocalMessageHandler {
    INSTANCE;

    private static final int PRECHAT_FORM = 1;
    private static final int CHAT_INITIATE = 2;
    private static final int CHATTING = 3;
    private static final int FEEDBACK = 4;
    private static final int QUEUE = 5;
    private static final int DECLINED = 6;
    private static final int VISITOR_MESSAGE = 7;
    private static final int AGENT_MESSAGE = 8;
    private static final int OFFLINE = 9;
    private static final int SHOW_AGENT_TYPING = 10;
    private static final int HIDE_AGENT_TYPING = 11;
    private static final int TRANSFERRED = 12;
    private static final int SOCKET_CLOSED = 13;
    private static final int ACCEPTED = 14;
    private static final int SOCKET_OPEN = 15;

    private void post(int what, Object obj) {
        Handler handler = ReveChatActivity.handler;
        if (handler == null) {
            DebugLog.logDebug("LocalMessageHandler", "no chat screen, dropped what:" + what);
            return;
        }
        Message.obtain(handler, what, obj).sendToTarget();
    }

    public void showIdle() {
        post(PRECHAT_FORM, null);
    }

    public void showInitiate() {
        post(CHAT_INITIATE, null);
    }

    public void showChatting() {
        post(CHATTING, null);
    }

    /**
     * The activity reads the position back from ChatManager's retry count, which the caller has
     * just stored.
     */
    public void showQueue(int queue) {
        post(QUEUE, queue);
    }

    public void showFeedback() {
        post(FEEDBACK, null);
    }

    public void showNotAvailable() {
        post(OFFLINE, null);
    }

    /**
     * Incoming type 118 "true": the agent is typing.
     */
    public void showChatEnabled() {
        post(SHOW_AGENT_TYPING, null);
    }

    public void showChatDisabled() {
        post(HIDE_AGENT_TYPING, null);
    }

    /**
     * The screen stores the agent message (what 7) and then plays the receive sound (what 8).
     */
    public void showChatMessage(Context context, ChatMessage chatMessage) {
        post(VISITOR_MESSAGE, chatMessage);
        post(AGENT_MESSAGE, null);
    }

    public void showChatAccepted() {
        post(ACCEPTED, null);
    }

    public void showDeclined() {
        post(DECLINED, null);
    }

    public void showTransfer(String agentName) {
        post(TRANSFERRED, agentName);
    }

    public void onConnected() {
        post(SOCKET_OPEN, null);
    }

    public void onDisconnected() {
        post(SOCKET_CLOSED, null);
    }
}
