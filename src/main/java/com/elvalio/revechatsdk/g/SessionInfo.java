/*
 * Gson-mapped session details read from JSON: from, a queue number, name, profilePictureUrl and
 * chatSession, exposed through getters only. It does not extend BaseMessage, so keys such as type
 * are ignored when Gson parses into it.
 */
package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

public class SessionInfo {

    @SerializedName("from")
    private String from;

    @SerializedName("queue")
    private int queue;

    @SerializedName("name")
    private String name;

    @SerializedName("profilePictureUrl")
    private String profilePictureUrl;

    @SerializedName("chatSession")
    private String chatSession;

    public String getChatSession() {
        return chatSession;
    }

    public String getName() {
        return name;
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public String getFrom() {
        return from;
    }

    public int getQueue() {
        return queue;
    }
}
