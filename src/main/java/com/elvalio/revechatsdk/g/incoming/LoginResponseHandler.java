/*
 * Completes login. On a 200 response it records the account and logged-in state, stores the
 * package id as the API key, starts the ping timer, and sends a vCard request built from the
 * stored visitor details. Any other response code is ignored, and login state stays as it was.
 */
package com.elvalio.revechatsdk.g.incoming;

import com.elvalio.revechatsdk.Utility.ChatNotifier;
import com.elvalio.revechatsdk.config.ClientConfig;
import com.elvalio.revechatsdk.websocket.ConnectionManager;
import com.elvalio.revechatsdk.model.UserInfo;
import com.elvalio.revechatsdk.g.ChatStartRequest;
import com.elvalio.revechatsdk.g.LoginResponse;
import com.elvalio.revechatsdk.g.c.MessageSender;
import com.elvalio.revechatsdk.g.outgoing.OutgoingMessageFactory;
import com.elvalio.revechatsdk.h.LoginState;

import java.util.concurrent.TimeUnit;

public enum LoginResponseHandler {
    INSTANCE;

    public void handleLoginResponse(LoginResponse loginResponse) {
        if (loginResponse.getResponse() == 200) {
            System.out.println("Received login response");
            // The account must be set before the vCard is built, because addCommonFields copies it
            // into the message's from field.
            ChatNotifier.getChatInstance().setAccount(loginResponse.getFrom());
            ChatNotifier.getChatInstance().setLoginState(LoginState.LOGGED_IN);
            ClientConfig.INSTANCE.setApiKey(loginResponse.getPkgid());

            // The ping timer is started with 10 seconds, and only after a successful login.
            ConnectionManager.INSTANCE.startPingTimer(10L, TimeUnit.SECONDS);
            UserInfo clientInfo = new UserInfo();
            clientInfo.setEmail(ChatNotifier.getChatInstance().getEmail());
            clientInfo.setName(ChatNotifier.getChatInstance().getName());
            clientInfo.setPhone(ChatNotifier.getChatInstance().getPhone());
            ChatStartRequest vcard = OutgoingMessageFactory.INSTANCE.createVCardRequest(clientInfo);
            MessageSender.INSTANCE.send(vcard);
            System.out.println("sent vcard message");
        }
    }
}
