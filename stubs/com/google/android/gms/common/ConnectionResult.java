// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the outcome
// of connecting a GoogleApiClient (code 0 = success).
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
