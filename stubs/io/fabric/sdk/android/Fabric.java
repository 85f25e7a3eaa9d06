// Stand-in for the Fabric SDK (io.fabric.sdk.android.Fabric): keeps the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] kits = new Kit[0];

    public static void with(Context context, Kit... started) {
        kits = started;
    }

    public static boolean isInitialized() {
        return kits.length > 0;
    }
}
