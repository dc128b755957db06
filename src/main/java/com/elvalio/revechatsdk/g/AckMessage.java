/*
 * Gson-mapped acknowledgement that adds an ack flag and a tab_id to the common BaseMessage fields;
 * it has setters only, so it is built for sending.
 */
package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

public class AckMessage extends BaseMessage {

    @SerializedName("ack")
    private boolean ack;

    @SerializedName("tab_id")
    private String tabId;

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public void setAck(boolean ack) {
        this.ack = ack;
    }
}
