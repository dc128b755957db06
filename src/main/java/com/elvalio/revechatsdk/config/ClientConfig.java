/*
 * Holds the server URL and API key as shared, mutable state on a single enum constant. Both values
 * stay null until a setter is called.
 */
package com.elvalio.revechatsdk.config;

public enum ClientConfig {

    //Singleton
    INSTANCE;

    String serverUrl;
    String apiKey;

    public String getServerUrl() {
        return serverUrl;
    }


    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
