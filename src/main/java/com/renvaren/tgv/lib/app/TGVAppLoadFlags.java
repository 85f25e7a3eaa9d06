package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Flags for loading a document.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVAppLoadFlags implements TGVEnum {
    STARTUP_FILE (nativeEnumStartupFile());

    private final int value;

    TGVAppLoadFlags(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumStartupFile();
}
