/*
 * Gives each editing command the integer code the native engine uses for it. Each constant's code
 * comes from its own static native function, called in declaration order while the enum class
 * initializes, so the engine library, which TGVCore's constructor loads, must be loaded before
 * this class is first used or its initialization fails.
 */
package com.renvaren.tgv.lib;

/**
 * Editing commands sent as key presses. They share the code space of TGVKey: NONE is below 32
 * and the others lie above the printable range.
 * Each value is supplied by native code at class initialization; use getValue, not ordinal().
 */
public enum TGVCommand {
    NONE (nativeEnumNone()),
    /**
     * SEARCH is a separate constant from TGVKey.SEARCH; each takes its code from its own native
     * function.
     */
    SEARCH (nativeEnumSearch()),
    COPY (nativeEnumCopy()),
    CUT (nativeEnumCut()),
    PASTE (nativeEnumPaste()),
    UNDO (nativeEnumUndo()),
    REDO (nativeEnumRedo()),
    SAVE (nativeEnumSave()),
    DocStart (nativeEnumDocStart()),
    DocEnd (nativeEnumDocEnd()),
    SelectionDocStart (nativeEnumSelectionDocStart()),
    SelectionDocEnd (nativeEnumSelectionDocEnd()),
    SelectionCharBack (nativeEnumSelectionCharBack()),
    SelectionCharForward (nativeEnumSelectionCharForward()),
    SelectionLineUp (nativeEnumSelectionLineUp()),
    SelectionLineDown (nativeEnumSelectionLineDown()),
    SelectionLineStart (nativeEnumSelectionLineStart()),
    SelectionLineEnd (nativeEnumSelectionLineEnd());

    /**
     * Fixed at construction; the native functions are not called again afterwards.
     */
    private final int value;

    TGVCommand(final int value) {
        this.value = value;
    }

    /**
     * No lookup from code back to constant exists for this enum, unlike TGVError with TGVErrorMap.
     */
    public final int getValue() {
        return value;
    }

    private static native int nativeEnumNone();
    private static native int nativeEnumSearch();
    private static native int nativeEnumCopy();
    private static native int nativeEnumCut();
    private static native int nativeEnumPaste();
    private static native int nativeEnumUndo();
    private static native int nativeEnumRedo();
    private static native int nativeEnumSave();
    private static native int nativeEnumDocStart();
    private static native int nativeEnumDocEnd();
    private static native int nativeEnumSelectionDocStart();
    private static native int nativeEnumSelectionDocEnd();
    private static native int nativeEnumSelectionCharBack();
    private static native int nativeEnumSelectionCharForward();
    private static native int nativeEnumSelectionLineUp();
    private static native int nativeEnumSelectionLineDown();
    private static native int nativeEnumSelectionLineStart();
    private static native int nativeEnumSelectionLineEnd();
}
