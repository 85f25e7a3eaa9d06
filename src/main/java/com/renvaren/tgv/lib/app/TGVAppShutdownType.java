package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Who a shutdown request is for.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVAppShutdownType implements TGVEnum {
    NONE (nativeEnumNone()),
    SHUTDOWN_HOST_APPLICATION (nativeEnumShutdownHostApplication());

    private final int value;

    TGVAppShutdownType(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumNone();
    private static native int nativeEnumShutdownHostApplication();
}
