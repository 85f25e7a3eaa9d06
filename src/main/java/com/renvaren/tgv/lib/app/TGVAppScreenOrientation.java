package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Screen orientations the engine can ask for.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVAppScreenOrientation implements TGVEnum {
    LANDSCAPE (nativeEnumLandscape()),
    PORTRAIT (nativeEnumPortrait()),
    LOCKED (nativeEnumLocked());

    private final int value;

    TGVAppScreenOrientation(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumLandscape();
    private static native int nativeEnumPortrait();
    private static native int nativeEnumLocked();
}
