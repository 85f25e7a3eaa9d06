package com.quanovo.btchub.mainactivity;

/**
 * Told whether the drawer may be used; when not, it is locked closed and its indicator hidden.
 */
public interface DrawerStateListener {
    void onDrawerEnabledChanged(boolean enabled);
}
