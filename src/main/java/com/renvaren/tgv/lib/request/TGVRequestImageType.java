package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Where the engine wants an image taken from.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVRequestImageType implements TGVEnum {
    CAMERA (nativeEnumCamera()),
    GALLERY (nativeEnumGallery());

    private final int value;

    TGVRequestImageType(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumCamera();
    private static native int nativeEnumGallery();
}
