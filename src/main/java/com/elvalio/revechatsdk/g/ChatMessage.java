/*
 * Gson-mapped chat message holding ttype, ftype, a timestamp string, an aname string and a body
 * beside the BaseMessage fields. The body is typed Object, so on reading Gson fills it with
 * whatever JSON shape arrives, such as a String, a Double or a map, and readers have to check its
 * type before use.
 */
package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

public class ChatMessage extends BaseMessage {

    @SerializedName("ttype")
    private int ttype;

    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("body")
    private Object body;

    @SerializedName("aname")
    private String aname;

    @SerializedName("ftype")
    private int ftype;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTtype(int ttype) {
        this.ttype = ttype;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public Object getBody() {
        return body;
    }

    public void setFtype(int ftype) {
        this.ftype = ftype;
    }

    public String getAname() {
        return aname;
    }
}
