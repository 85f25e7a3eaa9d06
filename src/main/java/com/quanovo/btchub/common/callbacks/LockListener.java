/*
 * Single-method callback that takes one boolean lock flag.
 */
package com.quanovo.btchub.common.callbacks;

public interface LockListener {
    public void onLockStateChanged(boolean locked);
}
