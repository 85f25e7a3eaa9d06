package com.renvaren.tgv.lib;

/**
 * Pointer ids: a touch pointer is sent as TOUCHBASE plus its platform pointer id.
 * Each value is supplied by native code at class initialization; use getValue, not ordinal().
 */
public enum TGVPointer {
    TOUCHBASE (nativeEnumTouchbase());

    private final int value;

    TGVPointer(final int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    private static native int nativeEnumTouchbase();
}
