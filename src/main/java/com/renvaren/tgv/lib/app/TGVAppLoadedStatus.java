package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * How much of a document could be loaded.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVAppLoadedStatus implements TGVEnum {
    FULLY_LOADED (nativeEnumFullyLoaded()),
    PARTIALLY_LOADED (nativeEnumPartiallyLoaded());

    private final int value;

    TGVAppLoadedStatus(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumFullyLoaded();
    private static native int nativeEnumPartiallyLoaded();
}
