package com.quanovo.btchub.common.preferences;

/**
 * The name some screens use for {@link com.quanovo.btchub.common.preferences.listeners.TintChangeListener}.
 */
public interface OnTintChangedListener extends com.quanovo.btchub.common.preferences.listeners.TintChangeListener {
}
