package com.quanovo.btchub.mainactivity;

/**
 * Notified whenever the drawer opens or closes; isOpen gives the new state.
 */
public interface DrawerStateListener {
    void onDrawerStateChanged2(boolean isOpen);
}
