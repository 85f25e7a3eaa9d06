package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Status information of a loaded document.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVAppLoadedFlags implements TGVEnum {
    NONE (nativeEnumNone());

    private final int value;

    TGVAppLoadedFlags(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumNone();
}
