// Stand-in for Google Cast's CastDevice (play-services-cast, not served): a device named in a
// route's extras; no device is ever found here.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
    private final String mId;

    private CastDevice(String id) {
        mId = id;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        String id = extras == null ? null : extras.getString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID");
        return id == null ? null : new CastDevice(id);
    }

    @Override
    public String toString() {
        return "CastDevice " + mId;
    }
}
