package com.quanovo.btchub.common.utils;

import android.location.Location;

public class LocationUtils {
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    /**
     * Whether location is a better fix than currentBestLocation: a fix much newer wins, a much
     * older one loses, otherwise the more accurate one wins. A null location never wins.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            return false;
        }
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
        if (accuracyDelta < 0) {
            return true;
        }
        return timeDelta > 0 && accuracyDelta == 0;
    }
}
