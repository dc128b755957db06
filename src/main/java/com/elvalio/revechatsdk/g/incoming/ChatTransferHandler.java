/*
 * When a transfer message says "yes", switches to chatting with the new party as the current user
 * and shows the transfer notice; any other value is ignored.
 */
package com.elvalio.revechatsdk.g.incoming;

import com.elvalio.revechatsdk.session.ChatManager;
import com.elvalio.revechatsdk.session.UserSession;
import com.elvalio.revechatsdk.g.ChatTransfer;
import com.elvalio.revechatsdk.h.ChatState;
import com.elvalio.revechatsdk.ui.LocalMessageHandler;

public enum ChatTransferHandler {
    INSTANCE;

    public void handleChatTransfer(ChatTransfer chatTransfer) {
        System.out.println("processing chat transfer message");
        // equals is called on the field itself, so a null chatTransfer value throws a
        // NullPointerException instead of being ignored.
        if (chatTransfer.getChatTransfer().equals("yes")) {
            ChatManager.INSTANCE.setState(ChatState.CHATTING);
            UserSession.INSTANCE.setUserId(chatTransfer.getFrom());
            UserSession.INSTANCE.setUserName(chatTransfer.getName());
            LocalMessageHandler.INSTANCE.showTransfer(chatTransfer.getName());
        }
    }
}
