/*
 * Serializes a message to JSON with the shared Gson helper, sends the text over the connection
 * manager's current client, and then logs the payload.
 */
package com.elvalio.revechatsdk.g.c;

import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.websocket.ConnectionManager;
import com.elvalio.revechatsdk.g.BaseMessage;
import com.elvalio.revechatsdk.g.d.GsonHelper;

public enum MessageSender {
    INSTANCE;

    public void send(BaseMessage message) {
        try {
            String data = GsonHelper.INSTANCE.toJson(message);
            ConnectionManager.INSTANCE.getClient().send(data);
            // messages of type 100 are sent without being logged
            if(message.getType()!=100) {
                DebugLog.logInfo("MessageSender", data);
            }
        } catch (Exception e) {
            DebugLog.logException("MessageSender", e);
        }
    }

}
