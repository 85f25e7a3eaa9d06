/*
 * Callback pair that CryptoManager calls after clearing and after unlocking.
 */
package com.quanovo.btchub.common.crypto;

public interface CryptoListener {
    void onCleared();

    void onUnlocked();
}
