package com.quanovo.shared.res;

import com.quanovo.android.btchub.R;

/**
 * Resources shared between the app's libraries, taken from the app's own generated R.
 */
public final class SharedResources {

    public static final class Styleable {
        public static final int[] view_write_stuff = R.styleable.view_write_stuff;
    }
}
