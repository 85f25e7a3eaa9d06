/*
 * Gives each engine error the integer code the native layer uses for it, fetching each code
 * through a static native call while the class initializes, so the engine library must be loaded
 * first. Through TGVEnum, toInt lets TGVErrorMap turn a reported code back into its constant.
 */
package com.renvaren.tgv.lib;

/**
 * Errors reported through TGVAppEventListener.onError.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVError implements TGVEnum {
    OUT_OF_MEMORY (nativeEnumOutOfMemory()),
    DOCUMENT_AGENT_MATCH_FAILED (nativeEnumDocumentAgentMatchFailed()),
    DOCUMENT_AGENT_MATCH_FAILED_NO_DATA (nativeEnumDocumentAgentMatchFailedNoData()),
    DOCUMENT_TRANSLATION_FAILED (nativeEnumDocumentTranslationFailed()),
    DOCUMENT_INTERNAL_ERROR (nativeEnumDocumentInternalError()),
    DOCUMENT_PASSWORD_PROTECTED (nativeEnumDocumentPasswordProtected()),
    DOCUMENT_UNSUPPORTED_CHARSET (nativeEnumDocumentUnsupportedCharset()),
    SETTINGS_PATH_UNDEFINED (nativeEnumSettingsPathUndefined());

    /**
     * If two native functions return the same code, TGVEnumMap keeps only the constant declared
     * later for it.
     */
    private final int value;

    TGVError(final int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

    private static native int nativeEnumOutOfMemory();
    private static native int nativeEnumDocumentAgentMatchFailed();
    private static native int nativeEnumDocumentAgentMatchFailedNoData();
    private static native int nativeEnumDocumentTranslationFailed();
    private static native int nativeEnumDocumentInternalError();
    private static native int nativeEnumDocumentPasswordProtected();
    private static native int nativeEnumDocumentUnsupportedCharset();
    private static native int nativeEnumSettingsPathUndefined();
}
