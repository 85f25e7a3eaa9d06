// Stand-in for Play services' auth error (used by the served google-api-client-android).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
