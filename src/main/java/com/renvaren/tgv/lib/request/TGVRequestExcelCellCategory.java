package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * The number format of the spreadsheet cell being edited.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVRequestExcelCellCategory implements TGVEnum {
    GENERAL (nativeEnumGeneral()),
    NUMBER (nativeEnumNumber()),
    FRACTION (nativeEnumFraction()),
    DATE (nativeEnumDate()),
    TIME (nativeEnumTime()),
    TEXT (nativeEnumText()),
    CUSTOM (nativeEnumCustom());

    private final int value;

    TGVRequestExcelCellCategory(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumGeneral();
    private static native int nativeEnumNumber();
    private static native int nativeEnumFraction();
    private static native int nativeEnumDate();
    private static native int nativeEnumTime();
    private static native int nativeEnumText();
    private static native int nativeEnumCustom();
}
