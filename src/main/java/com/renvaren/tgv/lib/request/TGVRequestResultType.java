package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * How the host answered a request from the engine.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVRequestResultType implements TGVEnum {
    ACCEPTED (nativeEnumAccepted()),
    REJECTED (nativeEnumRejected()),
    ERROR (nativeEnumError());

    private final int value;

    TGVRequestResultType(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumAccepted();
    private static native int nativeEnumRejected();
    private static native int nativeEnumError();
}
