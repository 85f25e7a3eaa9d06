package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Character set of a loaded document.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVAppCharSet implements TGVEnum {
    UNKNOWN (nativeEnumUnknown());

    private final int value;

    TGVAppCharSet(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumUnknown();
}
