// Stand-in for Google Cast's CastMediaControlIntent (play-services-cast, not served): builds the
// route category name of a Cast receiver app.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
