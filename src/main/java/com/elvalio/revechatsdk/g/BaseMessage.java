/*
 * Common JSON envelope for the message subclasses: a numeric type and userType plus to, from and
 * account strings under the SerializedName keys. Subclasses add their own fields, and Gson writes
 * and reads these inherited ones under the same keys alongside them.
 */
package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

public class BaseMessage {

    @SerializedName("type")
    private int type;

    @SerializedName("to")
    private String to;

    @SerializedName("from")
    private String from;

    @SerializedName("account")
    private String account;

    @SerializedName("userType")
    private int userType;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

}
