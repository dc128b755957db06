package com.elvalio.revechatsdk.i;

import com.elvalio.revechatsdk.h.ChatStatus;
import com.elvalio.revechatsdk.h.LoginState;

/**
 * One chat session. Session id, user name and user id are fixed at build time; visitor details,
 * token, status and login state change through setters.
 */
public class ChatSession {

    private final String sessionId;
    private final String userName;
    private final String userId;
    private String visitorName;
    private String visitorEmail;
    private String token;
    /**
     * A new session always starts IDLE and LOGGED_OUT.
     */
    private ChatStatus chatStatus = ChatStatus.IDLE;
    private LoginState loginState = LoginState.LOGGED_OUT;

    /**
     * Only the builder constructs this; builder fields left unset stay null here, and the token
     * always starts null.
     */
    private ChatSession(ChatSessionBuilder builder) {
        this.sessionId = builder.sessionId;
        this.userName = builder.userName;
        this.userId = builder.userId;
        this.token = null;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setLoginState(LoginState loginState) {
        this.loginState = loginState;
    }

    public void setChatStatus(ChatStatus chatStatus) {
        this.chatStatus = chatStatus;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }

    public String getUserId() {
        return userId;
    }

    public void setVisitorEmail(String visitorEmail) {
        this.visitorEmail = visitorEmail;
    }

    public String getToken() {
        return token;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public String getVisitorEmail() {
        return visitorEmail;
    }

    public ChatStatus getChatStatus() {
        return chatStatus;
    }

    public LoginState getLoginState() {
        return loginState;
    }

    /**
     * Each setter returns this for chaining; build() works even with nothing set.
     */
    public static class ChatSessionBuilder {

        private String sessionId;
        private String userName;
        private String userId;

        public ChatSessionBuilder withSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public ChatSession build() {
            return new ChatSession(this);
        }

        public ChatSessionBuilder withUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public ChatSessionBuilder withUserId(String userId) {
            this.userId = userId;
            return this;
        }
    }
}
