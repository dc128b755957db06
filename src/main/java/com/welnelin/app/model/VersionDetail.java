package com.welnelin.app.model;

/**
 * The newest app version the server offers and how to treat it (versioningType: 2 = optional
 * update, 3 = forced update; 0 = none).
 */
public class VersionDetail {

    private final String version;
    private final int type;

    public VersionDetail(String version, int type) {
        this.version = version;
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return version;
    }

    public String getVersionName() {
        return version;
    }

    public int getType() {
        return type;
    }

    public int getVersionType() {
        return type;
    }
}
