package com.renvaren.tgv.lib;

/**
 * Keys without a character. Their values share the code space of the characters passed to
 * TGVApp.keyPress: NONE is below 32, BACKSPACE is 8 and the others lie above the printable range.
 * Each value is supplied by native code at class initialization; use getValue, not ordinal().
 */
public enum TGVKey {
    NONE (nativeEnumNone()),
    BACKSPACE (nativeEnumBackspace()),
    LEFT (nativeEnumLeft()),
    RIGHT (nativeEnumRight()),
    UP (nativeEnumUp()),
    DOWN (nativeEnumDown()),
    BACK (nativeEnumBack()),
    DED_ZOOM_IN (nativeEnumDedZoomIn()),
    DED_ZOOM_OUT (nativeEnumDedZoomOut()),
    DED_SELECT (nativeEnumDedSelect()),
    SEARCH (nativeEnumSearch()),
    PAGEUP (nativeEnumPageup()),
    PAGEDOWN (nativeEnumPagedown()),
    HOME (nativeEnumHome()),
    END (nativeEnumEnd()),
    SOFT_KEY_1 (nativeEnumSoftKey1());

    private final int value;

    TGVKey(final int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    private static native int nativeEnumNone();
    private static native int nativeEnumBackspace();
    private static native int nativeEnumLeft();
    private static native int nativeEnumRight();
    private static native int nativeEnumUp();
    private static native int nativeEnumDown();
    private static native int nativeEnumBack();
    private static native int nativeEnumDedZoomIn();
    private static native int nativeEnumDedZoomOut();
    private static native int nativeEnumDedSelect();
    private static native int nativeEnumSearch();
    private static native int nativeEnumPageup();
    private static native int nativeEnumPagedown();
    private static native int nativeEnumHome();
    private static native int nativeEnumEnd();
    private static native int nativeEnumSoftKey1();
}
