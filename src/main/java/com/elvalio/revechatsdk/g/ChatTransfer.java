/*
 * Gson-mapped incoming message carrying a chatTransfer string and a name beside the BaseMessage
 * fields, exposed through getters only.
 */
package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

public class ChatTransfer extends BaseMessage{

    @SerializedName("chatTransfer")
    private String chatTransfer;

    @SerializedName("name")
    private String name;

    public String getChatTransfer() {
        return chatTransfer;
    }

    public String getName() {
        return name;
    }
}
