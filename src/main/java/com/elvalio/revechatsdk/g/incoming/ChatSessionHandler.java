/*
 * Reacts to a chat-session message by its chatSession string. Each result sets a ChatManager
 * state, may record the other party on UserSession, and triggers one LocalMessageHandler screen.
 * The public entry point switches on the string and hands off to one private handler. "end" and
 * "feedback" both lead to the same feedback state.
 */
package com.elvalio.revechatsdk.g.incoming;

import com.elvalio.revechatsdk.session.ChatManager;
import com.elvalio.revechatsdk.session.UserSession;
import com.elvalio.revechatsdk.g.SessionInfo;
import com.elvalio.revechatsdk.h.ChatState;
import com.elvalio.revechatsdk.ui.LocalMessageHandler;

public enum ChatSessionHandler {
    INSTANCE;

    /**
     * The sender becomes the current user id. Later outgoing chat messages and requests built by
     * OutgoingMessageFactory use that id as their recipient.
     */
    private void acceptChatSession(SessionInfo chatSession) {
        ChatManager.INSTANCE.setState(ChatState.CHATTING);
        UserSession.INSTANCE.setUserId(chatSession.getFrom());
        UserSession.INSTANCE.setUserName(chatSession.getName());
        UserSession.INSTANCE.setUserEmail(chatSession.getProfilePictureUrl());
        LocalMessageHandler.INSTANCE.showChatAccepted();
    }

    private void handleFeedbackSession(SessionInfo chatSession) {
        handleEndedSession(chatSession);
    }

    private void handleBusySession(SessionInfo chatSession) {
        // Same rule as the agent-status path: -1 means IDLE and any other position means BUSY. The
        // raw value goes to the retry count and to showQueue.
        int pos = chatSession.getQueue();
        if (pos == -1) {
            ChatManager.INSTANCE.setState(ChatState.IDLE);
        } else {
            ChatManager.INSTANCE.setState(ChatState.BUSY);
        }
        ChatManager.INSTANCE.setRetryCount(pos);
        LocalMessageHandler.INSTANCE.showQueue(pos);
    }

    private void handleDeclinedSession(SessionInfo chatSession) {
        ChatManager.INSTANCE.setState(ChatState.IDLE);
        LocalMessageHandler.INSTANCE.showDeclined();
    }

    private void handleEndedSession(SessionInfo chatSession) {
        ChatManager.INSTANCE.setState(ChatState.FEEDBACK);
        LocalMessageHandler.INSTANCE.showFeedback();
    }

    public void handleChatSessionResponse(SessionInfo chatSession) {
        System.out.println("received chat session response message");
        // Matching is exact and case-sensitive. Unknown values are ignored, and a null value
        // throws from the string switch.
        switch (chatSession.getChatSession()) {
            case "accepted":
                acceptChatSession(chatSession);
                break;
            case "busy":
                handleBusySession(chatSession);
                break;
            case "decline":
                handleDeclinedSession(chatSession);
                break;
            case "end":
                handleEndedSession(chatSession);
                break;
            case "feedback":
                handleFeedbackSession(chatSession);
                break;
        }
    }
}
