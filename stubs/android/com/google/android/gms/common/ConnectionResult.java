/* Stand-in for Google Play services' connection result (see GoogleApiClient). */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int error_code;

    public ConnectionResult(int error_code) {
        this.error_code = error_code;
    }

    /** No sign-in screen can be offered here, so nothing resolves a failure. */
    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getResolution() {
        return null;
    }
}
