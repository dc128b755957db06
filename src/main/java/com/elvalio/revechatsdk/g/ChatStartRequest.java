/*
 * Gson-mapped outgoing message that carries a subType, a vsid and name, email, phone and referral
 * strings in addition to the BaseMessage fields. Every field is set through setters only; an unset
 * string stays null and an unset subType stays 0, and Gson by default leaves null strings out of
 * the JSON it writes.
 */
package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

public class ChatStartRequest extends BaseMessage{

    @SerializedName("subType")
    private int subType;

    @SerializedName("vsid")
    private String vsid;

    @SerializedName("name")
    private String name;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("referral")
    private String referral;

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setReferral(String referral) {
        this.referral = referral;
    }

    public void setVsid(String vsid) {
        this.vsid = vsid;
    }
}
