/*
 * Handles a session status message. "resume" returns to chatting, while "idle" and "end" set their
 * own states and show the not-available screen; other values do nothing.
 */
package com.elvalio.revechatsdk.g.incoming;

import com.elvalio.revechatsdk.session.ChatManager;
import com.elvalio.revechatsdk.session.UserSession;
import com.elvalio.revechatsdk.g.SessionResponse;
import com.elvalio.revechatsdk.h.ChatState;
import com.elvalio.revechatsdk.ui.LocalMessageHandler;

public enum SessionStatusHandler {
    INSTANCE;

    public void handleSessionResponse(SessionResponse response) {
        switch (response.getStatus()) {
            case "resume":
                // "resume" also restores the other party as the current user, so later outgoing
                // messages are addressed to them.
                ChatManager.INSTANCE.setState(ChatState.CHATTING);
                UserSession.INSTANCE.setUserId(response.getUserId());
                UserSession.INSTANCE.setUserName(response.getName());
                LocalMessageHandler.INSTANCE.showChatting();
                break;
            case "idle":
            // "idle" and "end" share one branch, and the inner check picks the state. Both record
            // the user id and name from the message before showing the not-available screen.
            case "end":
                if ("idle".equals(response.getStatus())) {
                    ChatManager.INSTANCE.setState(ChatState.IDLE);
                } else if ("end".equals(response.getStatus())) {
                    ChatManager.INSTANCE.setState(ChatState.END);
                }
                UserSession.INSTANCE.setUserId(response.getUserId());
                UserSession.INSTANCE.setUserName(response.getName());
                LocalMessageHandler.INSTANCE.showNotAvailable();
                break;
        }
    }
}
