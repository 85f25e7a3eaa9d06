package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Why Renvaren Widgets failed to start.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVAppInitFailedCode implements TGVEnum {
    /** internal licence check failed */
    LICENSE (nativeEnumLicense()),
    /** not enough memory for the context */
    RENVAREN_CONTEXT (nativeEnumRenvarenContext()),
    /** threads could not be started */
    THREAD_MODEL (nativeEnumThreadModel()),
    /** the application could not be started */
    APP (nativeEnumApp());

    private final int value;

    TGVAppInitFailedCode(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumLicense();
    private static native int nativeEnumRenvarenContext();
    private static native int nativeEnumThreadModel();
    private static native int nativeEnumApp();
}
