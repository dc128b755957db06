/*
 * Routes an incoming JSON object to one handler according to which key it contains. The whole
 * object is converted with Gson into the matching message class.
 */
package com.elvalio.revechatsdk.g.incoming;

import com.google.gson.Gson;
import com.elvalio.revechatsdk.g.AgentStatus;
import com.elvalio.revechatsdk.g.ChatTransfer;
import com.elvalio.revechatsdk.g.SessionInfo;
import com.elvalio.revechatsdk.g.SessionResponse;

import org.json.JSONObject;

public enum  IncomingMessageDispatcher {
    INSTANCE;

    public void dispatchMessage(JSONObject object) {
        // A new Gson is built on each call. The full object text is deserialized, not just the
        // value of the matched key.
        final Gson gson = new Gson();

        // Keys are checked in a fixed order, so an object carrying several of them goes only to
        // the first match; for example chatSession wins over session. An object with none of the
        // keys is dropped without notice.
        if (object.has("chatSession")) {
            SessionInfo chatSession = gson.fromJson(object.toString(), SessionInfo.class);
            ChatSessionHandler.INSTANCE.handleChatSessionResponse(chatSession);
        } else if (object.has("session")) {
            SessionResponse response = gson.fromJson(object.toString(), SessionResponse.class);
            SessionStatusHandler.INSTANCE.handleSessionResponse(response);
        } else if (object.has("agentStatus")) {
            AgentStatus status = gson.fromJson(object.toString(), AgentStatus.class);
            AgentStatusHandler.INSTANCE.handleAgentStatusResponse(status);
        } else if (object.has("chatTransfer")) {
            ChatTransfer chatTransfer = gson.fromJson(object.toString(), ChatTransfer.class);
            ChatTransferHandler.INSTANCE.handleChatTransfer(chatTransfer);
        }
    }
}
