/*
 * Gson-mapped message with a status string and a tab_id beside the BaseMessage fields; status can
 * be set and read, while tab_id can only be set.
 */
package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

public class StatusMessage extends BaseMessage {
    @SerializedName("status")
    private String status;

    @SerializedName("tab_id")
    private String tabId;

    public String getStatus() {
        return status;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
