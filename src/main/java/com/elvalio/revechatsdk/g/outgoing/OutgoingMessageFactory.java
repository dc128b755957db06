/*
 * Builds each outgoing protocol message from shared runtime state. Every builder first calls
 * addCommonFields to fill in user type, account and sender. It then sets its own type code, plus
 * fields read from the ChatNotifier chat instance and UserSession. Values are read at call time,
 * so the from field reflects whatever account is stored at that moment. Call order relative to the
 * login response therefore matters.
 */
package com.elvalio.revechatsdk.g.outgoing;

import com.elvalio.revechatsdk.Utility.ChatNotifier;
import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.session.UserSession;
import com.elvalio.revechatsdk.config.ClientConfig;
import com.elvalio.revechatsdk.model.MessageInfo;
import com.elvalio.revechatsdk.model.UserInfo;
import com.elvalio.revechatsdk.g.AckMessage;
import com.elvalio.revechatsdk.g.BaseMessage;
import com.elvalio.revechatsdk.g.ChatMessage;
import com.elvalio.revechatsdk.g.ChatRequest;
import com.elvalio.revechatsdk.g.ChatStartRequest;
import com.elvalio.revechatsdk.g.ClientInfo;
import com.elvalio.revechatsdk.g.EmailMessage;
import com.elvalio.revechatsdk.g.MessageStanza;
import com.elvalio.revechatsdk.g.StatusMessage;

public enum OutgoingMessageFactory {
    INSTANCE;

    /**
     * The caller chooses the type code through whichSend. The message goes to the current
     * UserSession user id, and the body accepts any Object.
     */
    public ChatMessage createChatMessage(Object text, int whichSend) {
        final ChatMessage chatMessage = new ChatMessage();
        addCommonFields(chatMessage);
        chatMessage.setTo(UserSession.INSTANCE.getUserId());
        chatMessage.setBody(text);
        chatMessage.setFtype(1);
        chatMessage.setTtype(0);
        chatMessage.setType(whichSend);
        return chatMessage;
    }

    /**
     * Wraps the chat request, typed 21, inside a stanza typed 22. The caller sends the wrapper,
     * with the request in its stanza field; val becomes the chatSession string.
     */
    public MessageStanza createChatSessionRequest(String val) {
        final ChatRequest chatRequest = new ChatRequest();
        final MessageStanza stanza = new MessageStanza();
        addCommonFields(chatRequest);
        chatRequest.setType(21);
        chatRequest.setChatType(1);
        chatRequest.setChatSession(val);
        chatRequest.setTabId(ChatNotifier.getChatInstance().getTabId());
        chatRequest.setName(ChatNotifier.getChatInstance().getName());
        chatRequest.setTo(UserSession.INSTANCE.getUserId());
        stanza.setType(22);
        stanza.setStanza(chatRequest);
        return stanza;
    }

    /**
     * Typed 16, the same code ServerMessageParser reads for login responses. It carries the tab
     * id, vsid and name from the chat instance, fixed host and OS labels, and the current chat id
     * as the device id.
     */
    public ClientInfo createLoginRequest() {
        ClientInfo loginMessage = new ClientInfo();
        addCommonFields(loginMessage);
        loginMessage.setType(16);
        loginMessage.setTabId(ChatNotifier.getChatInstance().getTabId());
        loginMessage.setVsid(ChatNotifier.getChatInstance().getVsid());
        loginMessage.setName(ChatNotifier.getChatInstance().getName());
        loginMessage.setHostname("Mobile App");
        loginMessage.setOs("Android");
        loginMessage.setUrl("livesupport.example");
        loginMessage.setReferral("direct");
        loginMessage.setDeviceId(ChatNotifier.getCurrentChatId());
        return loginMessage;
    }

    /**
     * Fields are copied under different names: url to name, thumbnailUrl to email, fileType to
     * phone, mimeType to sub and title to body. Callers must fill MessageInfo in that arrangement.
     */
    public EmailMessage createVisitorDetailsRequest(MessageInfo info) {
        EmailMessage message = new EmailMessage();
        addCommonFields(message);
        message.setType(101);
        message.setVsid(ChatNotifier.getChatInstance().getVsid());
        message.setName(info.getUrl());
        message.setEmail(info.getThumbnailUrl());
        message.setPhone(info.getFileType());
        message.setSub(info.getMimeType());
        message.setBody(info.getTitle());
        return message;
    }

    /**
     * Typed 19 with subtype 54. LoginResponseHandler sends it right after a successful login,
     * filled with the chat instance's email, name and phone.
     */
    public ChatStartRequest createVCardRequest(UserInfo clientInfo) {
        ChatStartRequest chatStartRequest = new ChatStartRequest();
        addCommonFields(chatStartRequest);
        chatStartRequest.setEmail(clientInfo.getEmail());
        chatStartRequest.setName(clientInfo.getName());
        chatStartRequest.setPhone(clientInfo.getPhone());
        chatStartRequest.setReferral("direct");
        chatStartRequest.setType(19);
        chatStartRequest.setSubType(54);
        chatStartRequest.setVsid(ChatNotifier.getChatInstance().getVsid());
        return chatStartRequest;
    }

    /**
     * Every builder here calls this first, so any fields it sets afterwards take precedence. The
     * account comes from the configured server URL, while from is the account stored on the chat
     * instance.
     */
    public void addCommonFields(BaseMessage message) {
        message.setUserType(1);
        message.setAccount(ClientConfig.INSTANCE.getServerUrl());
        message.setFrom(ChatNotifier.getChatInstance().getAccount());
    }

    /**
     * Typed 100 with ack set. It is addressed to the client's own account, so to and from carry
     * the same value.
     */
    public AckMessage createPingRequest() {
        final AckMessage requestPingMessage = new AckMessage();
        addCommonFields(requestPingMessage);
        requestPingMessage.setTo(ChatNotifier.getChatInstance().getAccount());
        DebugLog.logDebug("ContentValues", "To:" + requestPingMessage.getTo());
        requestPingMessage.setType(100);
        requestPingMessage.setTabId(ChatNotifier.getChatInstance().getTabId());
        requestPingMessage.setAck(true);
        return requestPingMessage;
    }

    /**
     * Typed 118, the same code ServerMessageParser uses for incoming chat-enabled status. The
     * action becomes the status string, sent to the current user id.
     */
    public StatusMessage createSessionResumeRequest(String action) {
        StatusMessage statusMessage = new StatusMessage();
        addCommonFields(statusMessage);
        statusMessage.setTo(UserSession.INSTANCE.getUserId());
        statusMessage.setType(118);
        statusMessage.setTabId(ChatNotifier.getChatInstance().getTabId());
        statusMessage.setStatus(action);
        return statusMessage;
    }
}
