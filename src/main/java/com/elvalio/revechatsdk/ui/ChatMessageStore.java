package com.elvalio.revechatsdk.ui;

import android.content.Context;

import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.g.ChatMessage;

/**
 * Records the visitor's sent text messages in the chat table as outgoing rows (type 1), addressed
 * to the agent they went to. The status screen hands it the application context before the first
 * connect.
 */
public enum ChatMessageStore {
    INSTANCE;

    private Context context;

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addMessage(ChatMessage chatMessage) {
        if (context == null) {
            DebugLog.logError("ChatMessageStore", "no context, message not stored");
            return;
        }
        MessageInfo messageInfo = new MessageInfo(String.valueOf(chatMessage.getBody()), System.currentTimeMillis(), 1);
        messageInfo.setLocalPath(chatMessage.getTo());
        ChatFragment.autoScroll = true;
        ChatUtils.insertMessage(context, messageInfo);
    }
}
