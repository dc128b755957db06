/*
 * Gson-mapped message reporting a status, a queue number and an agentStatus beside the BaseMessage
 * fields; getters only, so it is read from JSON, and queue reads 0 when the JSON omits it.
 */
package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

public class AgentStatus extends BaseMessage {
    
    @SerializedName("status")
    private String status;

    @SerializedName("queue")
    private int queue;

    @SerializedName("agentStatus")
    private String agentStatus;

    public String getStatus() {
        return status;
    }

    public String getAgentStatus() {
        return agentStatus;
    }

    public int getQueue() {
        return queue;
    }
}
