/*
 * Immutable value read from the service-version reply: an id, a name and a version number.
 */
package com.welnelin.app.model;

/**
 * One server-side data set and its version (getServicesVersion): 1 = outgoing rates,
 * 2 = roaming rates, 3 = country list.
 */
public class GlobalService {

    private final long id;
    private final String serviceName;
    private final long version;

    public GlobalService(long id, String serviceName, long version) {
        this.id = id;
        this.serviceName = serviceName;
        this.version = version;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the same value as getId; both read the one id field, just as getServiceVersion and
     * getVersion both read version.
     */
    public long getServiceId() {
        return id;
    }

    public String getServiceName() {
        return serviceName;
    }

    public long getVersion() {
        return version;
    }

    public long getServiceVersion() {
        return version;
    }
}
