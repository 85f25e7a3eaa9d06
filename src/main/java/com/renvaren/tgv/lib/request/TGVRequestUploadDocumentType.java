package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Why the engine hands a document to the host: a save, or a save under a new name.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVRequestUploadDocumentType implements TGVEnum {
    SAVE (nativeEnumSave()),
    SAVE_AS (nativeEnumSaveAs());

    private final int value;

    TGVRequestUploadDocumentType(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumSave();
    private static native int nativeEnumSaveAs();
}
