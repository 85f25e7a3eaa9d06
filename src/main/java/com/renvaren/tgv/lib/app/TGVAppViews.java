package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * The views a Renvaren Widget window shows a document in.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVAppViews implements TGVEnum {
    DEFAULT_VIEW (nativeEnumDefaultView()),
    VISUAL_EXPLORER_VIEW (nativeEnumVisualExplorerView());

    private final int value;

    TGVAppViews(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumDefaultView();
    private static native int nativeEnumVisualExplorerView();
}
