/*
 * Gson-mapped outgoing message describing the client: os, referral, hostname, url, vsid, tab_id,
 * name and device id, plus the BaseMessage fields. Every field is write-only through setters, and
 * strings left unset are omitted from Gson's default output.
 */
package com.elvalio.revechatsdk.g;

import com.google.gson.annotations.SerializedName;

public class ClientInfo extends BaseMessage{
    @SerializedName("os")
    private String os;

    @SerializedName("referral")
    private String referral;

    @SerializedName("hostname")
    private String hostname;

    @SerializedName("url")
    private String url;

    @SerializedName("vsid")
    private String vsid;

    @SerializedName("tab_id")
    private String tabId;

    @SerializedName("name")
    private String name;

    /**
     * SerializedName is required here because the key device-id contains a hyphen, which a Java
     * field name cannot.
     */
    @SerializedName("device-id")
    private String deviceId;

    public void setOs(String os) {
        this.os = os;
    }

    public void setReferral(String referral) {
        this.referral = referral;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVsid(String vsid) {
        this.vsid = vsid;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }


}
