// Stand-in for Crashlytics' NDK kit (com.crashlytics.android.ndk): native crash capture is not rebuilt.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
