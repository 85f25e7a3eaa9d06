/*
 * Names the bold, italic and underline text styles and reads each one's int code from a native
 * method during enum initialization.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

public enum TGVAppUe2FileviewerSelAttributesStyle implements TGVEnum {
    BOLD (nativeEnumBold()),
    ITALIC (nativeEnumItalic()),
    UNDERLINE (nativeEnumUnderline());
    
    /**
     * Holds whatever the native method returned; toInt exposes it as is.
     */
    private final int value;
    
    TGVAppUe2FileviewerSelAttributesStyle(final int value) {
        this.value = value;
    }
    
    public final int toInt() {
        return value;
    }
    
    private static native int nativeEnumBold();
    private static native int nativeEnumItalic();
    private static native int nativeEnumUnderline();
}
