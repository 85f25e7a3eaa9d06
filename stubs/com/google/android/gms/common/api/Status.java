// Stand-in for Play services' Status (not served): the message of a failed call.
package com.google.android.gms.common.api;

public final class Status {
    private final String mMessage;

    public Status(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "Status{" + mMessage + "}";
    }
}
