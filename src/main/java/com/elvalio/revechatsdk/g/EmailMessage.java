/*
 * Gson-mapped outgoing message carrying vsid, name, email, phone, a sub string and a body, plus
 * the BaseMessage fields. Unlike ChatMessage, whose body is Object, this body is typed String, so
 * it serializes as a JSON string, or is left out when null.
 */
package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

public class EmailMessage extends BaseMessage {
    @SerializedName("vsid")
    private String vsid;

    @SerializedName("name")
    private String name;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("sub")
    private String sub;

    @SerializedName("body")
    private String body;


    public void setVsid(String vsid) {
        this.vsid = vsid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
