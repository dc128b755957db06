/*
 * Passes an incoming chat message, with the Android Context it needs, straight to
 * LocalMessageHandler for display; it changes no session state.
 */
package com.elvalio.revechatsdk.g.incoming;

import android.content.Context;

import com.elvalio.revechatsdk.g.ChatMessage;
import com.elvalio.revechatsdk.ui.LocalMessageHandler;

public enum ChatMessageHandler {
    INSTANCE;

    public void handleChatMessage(Context context, ChatMessage chatMessage) {
        System.out.println("processing chat message from agent..");
        LocalMessageHandler.INSTANCE.showChatMessage(context, chatMessage);
    }
}
