/*
 * BaseMessage wrapper that nests a whole ChatRequest as a JSON object under the stanza key.
 */
package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

public class MessageStanza extends BaseMessage{

    @SerializedName("stanza")
    private ChatRequest stanza;

    public void setStanza(ChatRequest stanza) {
        this.stanza = stanza;
    }
}
