package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * How a document is fitted to the screen.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVAppFit implements TGVEnum {
    PAGE (nativeEnumPage()),
    WIDTH (nativeEnumWidth());

    private final int value;

    TGVAppFit(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumPage();
    private static native int nativeEnumWidth();
}
