// Stand-in for the Live SDK's sign-in error.
package com.microsoft.live;

public class LiveAuthException extends Exception {
    public LiveAuthException(String message) {
        super(message);
    }
}
