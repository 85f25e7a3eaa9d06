package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Views of the file viewer, as reported by onUe2FileviewerViewChanged.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVAppUe2FileviewerView implements TGVEnum {
    HOME (nativeEnumHome());

    private final int value;

    TGVAppUe2FileviewerView(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumHome();
}
