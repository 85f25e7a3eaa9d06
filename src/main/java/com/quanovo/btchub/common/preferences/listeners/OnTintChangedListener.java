package com.quanovo.btchub.common.preferences.listeners;

/**
 * The name the sign-in screen uses for {@link TintChangeListener}.
 */
public interface OnTintChangedListener extends TintChangeListener {
}
