package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

/**
 * Session state pushed by the server in a type 21 message carrying the "session" key, e.g.
 * {"type":21,"session":"resume","from":"agent-1","name":"Alice"}. The value of "session" is the
 * status (resume, idle or end); "from" and "name" name the agent.
 */
public class SessionResponse {

    @SerializedName("session")
    private String status;

    @SerializedName("from")
    private String userId;

    @SerializedName("name")
    private String name;

    public String getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
