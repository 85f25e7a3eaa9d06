// Stand-in for Play services' "services missing" auth error.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message, Intent intent) {
        super(message, intent);
    }

    public int getConnectionStatusCode() {
        return 1;
    }
}
