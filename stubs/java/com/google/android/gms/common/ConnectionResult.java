// Stand-in for com.google.android.gms.common.ConnectionResult (play-services-base: its availability
// check needs a Google-signed Play services package, which this host has not). Only the status codes
// used here, with the public API's values.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private ConnectionResult() {
    }
}
