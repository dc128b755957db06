/*
 * Gson-mapped request carrying a tab_id, a chatSession, a name and a numeric chatType on top of
 * the BaseMessage fields. It is filled through setters only and can also be nested as a JSON
 * object inside a MessageStanza under the stanza key.
 */
package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

public class ChatRequest extends BaseMessage {

    @SerializedName("tab_id")
    private String tabId;

    @SerializedName("chatSession")
    private String chatSession;

    @SerializedName("name")
    private String name;

    @SerializedName("chatType")
    private int chatType;


    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChatSession(String chatSession) {
        this.chatSession = chatSession;
    }
    
}
