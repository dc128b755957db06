// Stand-in for Google Play services' ConnectionResult (common; not usable here: Play services need
// the Play services program on the device). Carries the outcome of a GoogleApiClient connection or
// of GooglePlayServicesUtil's availability check.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
