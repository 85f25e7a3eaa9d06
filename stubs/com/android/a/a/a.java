// Stand-in for an obfuscated per-activity lifecycle hook SDK (com.android.a.a.a): calls do nothing.
package com.android.a.a;

import android.app.Activity;

public class a {
    private static final a INSTANCE = new a();

    public static a B(Activity activity) {
        return INSTANCE;
    }

    public void a(Activity activity) {
    }

    public void b(Activity activity) {
    }

    public void c(Activity activity) {
    }
}
