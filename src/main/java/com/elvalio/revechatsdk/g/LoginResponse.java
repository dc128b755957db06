/*
 * Gson-mapped login reply read from JSON with response, from, type and pkgid keys. It does not
 * extend BaseMessage, so it maps only these four keys.
 */
package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("response")
    private int response;

    @SerializedName("from")
    private String from;

    @SerializedName("type")
    private int type;

    @SerializedName("pkgid")
    private String pkgid;


    public int getResponse() {
        return response;
    }

    public String getFrom() {
        return from;
    }

    public String getPkgid() {
        return pkgid;
    }

    @Override
    public String toString() {

        // Lists all four fields, including type, which has no getter.
        return "LoginResponse [response = " + response + ", from = " + from + ", type = " + type + ", pkgid = " + pkgid + "]";
    }
}
