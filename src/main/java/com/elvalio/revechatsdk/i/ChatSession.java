/*
 * Holds one visitor's chat identity and live state. The session id, name and user id are fixed at
 * build time through ChatSessionBuilder. The tab id, vsid, token, account, chat status and login
 * state are set later through setters. A new session starts IDLE and LOGGED_OUT, with no token.
 */
package com.elvalio.revechatsdk.i;

import com.elvalio.revechatsdk.h.ChatStatus;
import com.elvalio.revechatsdk.h.LoginState;

public class ChatSession {

    private final String sessionId;
    private final String userName;
    private final String userId;
    /**
     * tabId, vsid, token and account stay null until their setters are called.
     */
    private String tabId;
    private String vsid;
    private String token;
    private String account;
    private ChatStatus chatStatus = ChatStatus.IDLE;
    private LoginState loginState = LoginState.LOGGED_OUT;

    private ChatSession(ChatSessionBuilder builder) {
        this.sessionId = builder.sessionId;
        this.userName = builder.userName;
        this.userId = builder.userId;
        // The token starts null, so getVisitorId returns null until setToken runs.
        this.token = null;
    }

    /**
     * The host passes the visitor's email as the session id; it goes out as the vcard email.
     */
    public String getEmail() {
        return sessionId;
    }

    public void setLoginState(LoginState loginState) {
        this.loginState = loginState;
    }

    public void setStatus(ChatStatus chatStatus) {
        this.chatStatus = chatStatus;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return userName;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    /**
     * The host passes its user id, the subscriber's phone number; it goes out as the vcard phone.
     */
    public String getPhone() {
        return userId;
    }

    public void setVsid(String vsid) {
        this.vsid = vsid;
    }

    /**
     * Returns the token field, so the visitor id and the token are one value.
     */
    public String getVisitorId() {
        return token;
    }

    public String getTabId() {
        return tabId;
    }

    public String getVsid() {
        return vsid;
    }

    /**
     * The visitor's account as the login response assigns it; null before the first login.
     */
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public ChatStatus getStatus() {
        return chatStatus;
    }

    public LoginState getLoginState() {
        return loginState;
    }

    /**
     * Any builder field left unset stays null and passes straight to the session; build has no
     * required fields and does no validation.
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
