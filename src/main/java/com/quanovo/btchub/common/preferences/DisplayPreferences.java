/*
 * Reports whether the device counts as a tablet by reading the isTablet boolean resource from the
 * app context.
 */
package com.quanovo.btchub.common.preferences;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;

public class DisplayPreferences {
    public static  boolean isTablet() {
        return App.getContext().getResources().getBoolean(R.bool.isTablet);
    }
}
