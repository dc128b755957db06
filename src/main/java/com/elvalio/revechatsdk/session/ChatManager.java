/*
 * Shared holder for the chat's state, which starts as IDLE, and a retry counter, which starts at
 * 0; both are set and read by other code. The constructor also keeps a reference to the
 * UserSession singleton.
 */
package com.elvalio.revechatsdk.session;

import com.elvalio.revechatsdk.h.ChatState;

public enum ChatManager {

    //Singleton
    INSTANCE;

    private ChatState state = ChatState.IDLE;
    private UserSession userSession;
    /**
     * Only stored here; nothing in this class changes it on its own.
     */
    private int retryCount;

    ChatManager() {
        userSession = UserSession.INSTANCE;
    }

    public ChatState getState() {
        return state;
    }

    public void setState(ChatState state) {
        this.state = state;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
