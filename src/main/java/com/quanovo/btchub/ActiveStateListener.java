/*
 * Callback for when the application switches between having active activities and having none.
 */
package com.quanovo.btchub;

public interface ActiveStateListener {
    public void onActiveStateChanged(boolean active);
}
