/*
 * Keeps two process-wide static values, the current chat id and a chat session, and turns an
 * incoming message bundle into a system notification plus a stored chat message.
 * showNotificationFromBundle reads the "message", "number" and "name" keys, posts the notification
 * through Utils, and then passes the same text to showChatNotification, which saves it through
 * ChatUtils.
 */
package com.elvalio.revechatsdk.Utility;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.elvalio.revechatsdk.config.ClientConfig;
import com.elvalio.revechatsdk.i.ChatSession;
import com.elvalio.revechatsdk.ui.ChatUtils;
import com.elvalio.revechatsdk.ui.MessageInfo;

public class ChatNotifier {
    private static String currentChatId;
    private static ChatSession chatInstance;

    public static ChatSession getChatInstance() {
        return chatInstance;
    }

    public static void showNotificationFromBundle(Context context, Bundle bundle) {
        // Any exception is only logged through DebugLog and never reaches the caller. This
        // includes the one thrown by a null bundle.
        try {
            String message = bundle.getString("message");
            String peerId = bundle.getString("number");
            String peerName = bundle.getString("name");

            Log.d("ReveChat", "peerId" + peerId + "peerName:" + peerName + ", message:" + message);
            Utils.showNotification(context, message);

            showChatNotification(context, peerName, peerId, message);
        } catch (Exception e) {
            DebugLog.logException("ReveChat", e);
        }
    }

    public static void showChatNotification(Context context, String peerName, String peerId, String text) {
        // The message is stamped with the current time. The peer id and the peer name are carried
        // in MessageInfo's local-path and remote-path fields.
        MessageInfo messageInfo = new MessageInfo(text, System.currentTimeMillis(), 2);
        messageInfo.setLocalPath(peerId);
        messageInfo.setRemotePath(peerName);
        ChatUtils.insertMessage(context, messageInfo);
    }

    public static void setChatInstance(ChatSession chat) {
        chatInstance = chat;
    }

    public static void updateChatState(String state) {
        ClientConfig.INSTANCE.setServerUrl(state);
    }

    public static String getCurrentChatId() {
        return currentChatId;
    }

    public static void setCurrentChatId(String currentChatId) {
        ChatNotifier.currentChatId = currentChatId;
    }
}
