/*
 * Gives each menu action the library can report a Java constant whose integer is read from the
 * native library, so the numbering is not written in Java. Each constant's argument is a call to a
 * private static native getter, and these calls run once, in declaration order, while the enum
 * class is initialised. The native library must be loaded before this enum is first touched. If a
 * getter cannot be linked, initialisation fails with an UnsatisfiedLinkError wrapped in an
 * ExceptionInInitializerError, and the enum stays unusable. toInt exposes the stored number, and
 * TGVAppMenuItemSelectedMap is constructed from this enum's class.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * The application menu item reported from the onMenuItemSelected callback in TGVAppEventListener.
 * 
 */
public enum TGVAppMenuItemSelected implements TGVEnum {

    /** go back */
    BACK(nativeEnumBack()),

    /** go back to the home page */
    HOME(nativeEnumHome()),

    /** add a new tab*/
    ADD_NEW_TAB(nativeEnumAddNewTab()),

    /** open/close the on screen keyboard */
    KEYBOARD(nativeEnumKeyboard()),

    /**
     * From here on the constants carry no doc comment, but each follows the same pattern: one
     * constant, and one native getter of the matching name declared below.
     */
    SAVE(nativeEnumSave()),

    SAVE_AS(nativeEnumSaveAs()),

    SAVE_AND_CLOSE(nativeEnumSaveAndClose()),

    UPLOAD(nativeEnumUpload()),

    UPLOAD_AS(nativeEnumUploadAs()),

    /**
     * UNDO and REDO are separate menu actions; TGVAppUe2FileviewerDocumentCapabilitiesChangedEvent
     * carries enableUndo and enableRedo flags, but no shown code links those flags to these
     * constants.
     */
    UNDO(nativeEnumUndo()),

    REDO(nativeEnumRedo()),

    PAGES(nativeEnumPages()),

    REFLOW(nativeEnumReflow()),

    SPELLCHECK(nativeEnumSpellCheck()),

    ROTATE(nativeEnumRotate()),

    SEARCH(nativeEnumSearch()),

    PRINT(nativeEnumPrint()),

    EMAIL_DOC(nativeEnumEmailDoc()),

    SHARE_DOC(nativeEnumShareDoc()),

    SLIDESHOW(nativeEnumSlideshow()),

    SAVE_PDF(nativeEnumSavePdf()),

    EMAIL_PDF(nativeEnumEmailPdf()),

    SHARE_PDF(nativeEnumSharePdf()),

    TOC(nativeEnumToc()),

    PREVIOUS(nativeEnumPrevious()),

    NEXT(nativeEnumNext()),

    CUT(nativeEnumCut()),

    COPY(nativeEnumCopy()),

    PASTE(nativeEnumPaste()),

    DELETE(nativeEnumDelete()),

    DUPLICATE(nativeEnumDuplicate()),

    ADD_IMAGES(nativeEnumAddImages()),

    ADD_PHOTO(nativeEnumAddPhoto()),

    /**
     * The ANNOTATION_SHAPE_ constants and the AUTOSHAPES_ constants further down are separate,
     * each with its own getter. For example, ANNOTATION_SHAPE_RECT and AUTOSHAPES_RECT are told
     * apart only by whatever numbers the native side returns for them.
     */
    ANNOTATION_SHAPE_RECT(nativeEnumAnnotationShapeRect()),

    ANNOTATION_SHAPE_ROUND_RECT(nativeEnumAnnotationShapeRoundRect()),

    ANNOTATION_SHAPE_CIRCLE(nativeEnumAnnotationShapeCircle()),

    ANNOTATION_SHAPE_ARROW(nativeEnumAnnotationShapeArrow()),

    ANNOTATION_SHAPE_LINE(nativeEnumAnnotationShapeLine()),

    ANNOTATION_SHAPE_STAR(nativeEnumAnnotationShapeStar()),

    ANNOTATION_FREEHAND(nativeEnumAnnotationFreehand()),

    /**
     * Separate from ANNOTATION_FREEHAND and backed by its own getter, so code switching on toInt
     * values has to handle the two numbers independently.
     */
    ANNOTATION_FREEHAND_SUBMIT(nativeEnumAnnotationFreehandSubmit()),

    ANNOTATION_HIGHLIGHT(nativeEnumAnnotationHighlight()),

    ANNOTATION_TEXT_POPUP(nativeEnumAnnotationTextPopup()),

    ANNOTATION_TEXT(nativeEnumAnnotationText()),

    ANNOTATION_ERASE(nativeEnumAnnotationErase()),

    ANNOTATION_CANCEL(nativeEnumAnnotationCancel()),

    ALIGN_LEFT(nativeEnumAlignLeft()),

    ALIGN_RIGHT(nativeEnumAlignRight()),

    /**
     * Uses the spelling Centre, matching nativeEnumAlignCentre;
     * TGVAppUe2FileviewerSelAttributesHorizontalAlignment.CENTRE reads its number from a different
     * getter, nativeEnumCentre, and nothing here ties the two values together.
     */
    ALIGN_CENTRE(nativeEnumAlignCentre()),

    ALIGN_FULL(nativeEnumAlignFull()),

    ALIGN_TOP(nativeEnumAlignTop()),

    ALIGN_MIDDLE(nativeEnumAlignMiddle()),

    ALIGN_BOTTOM(nativeEnumAlignBottom()),

    FORMAT_BOLD(nativeEnumFormatBold()),

    FORMAT_ITALIC(nativeEnumFormatItalic()),

    FORMAT_UNDERLINE(nativeEnumFormatUnderline()),

    LIST_STYLE_NONE(nativeEnumListStyleNone()),

    LIST_STYLE_NUMBER(nativeEnumListStyleNumber()),

    LIST_STYLE_BULLET(nativeEnumListStyleBullet()),

    LIST_INDENT_LEFT(nativeEnumListIndentLeft()),

    LIST_INDENT_RIGHT(nativeEnumListIndentRight()),

    CELL_MERGE(nativeEnumCellMerge()),

    SPREADSHEET_INSERT_ROW_ABOVE(nativeEnumSpreadsheetInsertRowAbove()),

    SPREADSHEET_INSERT_ROW_BELOW(nativeEnumSpreadsheetInsertRowBelow()),

    SPREADSHEET_INSERT_COLUMN_LEFT(nativeEnumSpreadsheetInsertColumnLeft()),

    SPREADSHEET_INSERT_COLUMN_RIGHT(nativeEnumSpreadsheetInsertColumnRight()),

    SPREADSHEET_DELETE_ROW(nativeEnumSpreadsheetDeleteRow()),

    SPREADSHEET_DELETE_COLUMN(nativeEnumSpreadsheetDeleteColumn()),

    ARRANGE_BACK(nativeEnumArrangeBack()),

    ARRANGE_BACKWARDS(nativeEnumArrangeBackwards()),

    ARRANGE_FORWARDS(nativeEnumArrangeForwards()),

    ARRANGE_FRONT(nativeEnumArrangeFront()),

    AUTOSHAPES_ARROW(nativeEnumAutoshapesArrow()),

    AUTOSHAPES_DIAMOND(nativeEnumAutoshapesDiamond()),

    AUTOSHAPES_ELLIPSE(nativeEnumAutoshapesEllipse()),

    AUTOSHAPES_WEDGE_ELLIPSE_CALLOUT(nativeEnumAutoshapesWedgeEllipseCallout()),

    AUTOSHAPES_ISOCELES_TRIANGLE(nativeEnumAutoshapesIsocelesTriangle()),

    AUTOSHAPES_WEDGE_RECT_CALLOUT(nativeEnumAutoshapesWedgeRectCallout()),

    AUTOSHAPES_LEFT_RIGHT_ARROW(nativeEnumAutoshapesLeftRightArrow()),

    AUTOSHAPES_LINE(nativeEnumAutoshapesLine()),

    AUTOSHAPES_LINE_WITH_ARROW(nativeEnumAutoshapesLineWithArrow()),

    AUTOSHAPES_PENTAGON(nativeEnumAutoshapesPentagon()),

    AUTOSHAPES_RECT(nativeEnumAutoshapesRect()),

    AUTOSHAPES_RIGHT_TRIANGLE(nativeEnumAutoshapesRightTriangle()),

    AUTOSHAPES_ROUND_RECT(nativeEnumAutoshapesRoundRect()),

    AUTOSHAPES_STAR(nativeEnumAutoshapesStar()),

    AUTOSHAPES_TEXTBOX(nativeEnumAutoshapesTextbox()),

    /** Save the current annotations */
    ANNOTATIONS_SAVE(nativeEnumAnnotationsSave()),

    /**
     * Distinct from SAVE_PDF, which reads its number from nativeEnumSavePdf instead.
     */
    ANNOTATIONS_SAVE_AS_PDF(nativeEnumAnnotationsSaveAsPdf()),

    SEARCH_FIND_PREV(nativeEnumSearchFindPrev()),

    SEARCH_FIND_NEXT(nativeEnumSearchFindNext()),

    SEARCH_REPLACE(nativeEnumSearchReplace()),

    SEARCH_REPLACE_ALL(nativeEnumSearchReplaceAll()),

    SEARCH_LIST(nativeEnumSearchList()),

    SEARCH_GOTO_LIST_RESULT(nativeEnumSearchGotoListResult()),

    SEARCH_CANCEL(nativeEnumSearchCancel()),

    // Page Management
    PAGE_ADD(nativeEnumPageAdd()),

    /**
     * The page constants take their numbers from the getters nativeEnumPageAdd through
     * nativeEnumPageReorder, declared near the end of this enum.
     */
    PAGE_DELETE(nativeEnumPageDelete()),

    PAGE_DUPLICATE(nativeEnumPageDuplicate()),

    PAGE_REORDER(nativeEnumPageReorder()),

    DOCUMENT_CHANGELOCATION(nativeEnumDocumentChangeLocation()),

    DOCUMENT_DISCARDEDITS(nativeEnumDocumentDiscardEdits()),

    UPDATE_CLIPBOARD(nativeEnumUpdateClipboard()),

    START_TRANSACTION(nativeEnumStartTransaction()),

    /**
     * The semicolon closes the constant list. A constant added before it needs a matching native
     * getter, both declared below and present in the native library, or class initialisation fails
     * for every constant.
     */
    STOP_TRANSACTION(nativeEnumStopTransaction());

    /**
     * Final and set once per constant by the constructor; it holds the native number and does not
     * depend on the constant's position in the list.
     */
    private final int value;

    /**
     * Runs once per constant during class initialisation, BACK first and STOP_TRANSACTION last,
     * each time with the value its native getter has just returned.
     */
    private TGVAppMenuItemSelected(int value)
    {
        this.value = value;
    }

    /*
     (non-Javadoc)
     * @see com.renvaren.tgv.lib.TGVEnum#toInt()
     */
    @Override
    public final int toInt()
    {
        // Returns the native number rather than ordinal(). For example, BACK.ordinal() is 0 and
        // ADD_NEW_TAB.ordinal() is 2 whatever nativeEnumBack or nativeEnumAddNewTab return, so
        // reordering the constants changes ordinals but not toInt results.
        return this.value;
    }

    /**
     * These static native getters are resolved through JNI the first time each is called. The
     * native side must supply each one under the standard JNI name, such as
     * Java_com_renvaren_tgv_lib_app_TGVAppMenuItemSelected_nativeEnumBack, or register it
     * explicitly.
     */
    private static native int nativeEnumBack();

    /**
     * Private, so only the constant initialisers above call it; its result is read once and kept
     * in the HOME constant's value field.
     */
    private static native int nativeEnumHome();

    private static native int nativeEnumAddNewTab();

    private static native int nativeEnumKeyboard();

    /**
     * The getters from here down have no Java body, and each is called exactly once, by the
     * constant with the matching name.
     */
    private static native int nativeEnumSave();

    private static native int nativeEnumSaveAs();

    private static native int nativeEnumSaveAndClose();

    private static native int nativeEnumUpload();

    private static native int nativeEnumUploadAs();

    private static native int nativeEnumUndo();

    private static native int nativeEnumRedo();

    private static native int nativeEnumPages();

    private static native int nativeEnumReflow();

    private static native int nativeEnumSpellCheck();

    private static native int nativeEnumRotate();

    private static native int nativeEnumSearch();

    private static native int nativeEnumPrint();

    private static native int nativeEnumEmailDoc();

    private static native int nativeEnumShareDoc();

    private static native int nativeEnumSlideshow();

    private static native int nativeEnumSavePdf();

    private static native int nativeEnumEmailPdf();

    private static native int nativeEnumSharePdf();

    private static native int nativeEnumToc();

    private static native int nativeEnumPrevious();

    private static native int nativeEnumNext();

    private static native int nativeEnumCut();

    private static native int nativeEnumCopy();

    private static native int nativeEnumPaste();

    private static native int nativeEnumDelete();

    private static native int nativeEnumDuplicate();

    private static native int nativeEnumAddImages();

    private static native int nativeEnumAddPhoto();

    /**
     * Annotation getters; their numbers are chosen natively, so whether any of them coincide with
     * the AUTOSHAPES_ getters cannot be told from Java.
     */
    private static native int nativeEnumAnnotationShapeRect();

    private static native int nativeEnumAnnotationShapeRoundRect();

    private static native int nativeEnumAnnotationShapeCircle();

    private static native int nativeEnumAnnotationShapeArrow();

    private static native int nativeEnumAnnotationShapeLine();

    private static native int nativeEnumAnnotationShapeStar();

    private static native int nativeEnumAnnotationFreehand();

    private static native int nativeEnumAnnotationFreehandSubmit();

    private static native int nativeEnumAnnotationHighlight();

    private static native int nativeEnumAnnotationTextPopup();

    private static native int nativeEnumAnnotationText();

    private static native int nativeEnumAnnotationErase();

    private static native int nativeEnumAnnotationCancel();

    private static native int nativeEnumAlignLeft();

    private static native int nativeEnumAlignRight();

    private static native int nativeEnumAlignCentre();

    private static native int nativeEnumAlignFull();

    private static native int nativeEnumAlignTop();

    private static native int nativeEnumAlignMiddle();

    private static native int nativeEnumAlignBottom();

    private static native int nativeEnumFormatBold();

    private static native int nativeEnumFormatItalic();

    private static native int nativeEnumFormatUnderline();

    private static native int nativeEnumListStyleNone();

    private static native int nativeEnumListStyleNumber();

    private static native int nativeEnumListStyleBullet();

    private static native int nativeEnumListIndentLeft();

    private static native int nativeEnumListIndentRight();

    private static native int nativeEnumCellMerge();

    private static native int nativeEnumSpreadsheetInsertRowAbove();

    private static native int nativeEnumSpreadsheetInsertRowBelow();

    private static native int nativeEnumSpreadsheetInsertColumnLeft();

    private static native int nativeEnumSpreadsheetInsertColumnRight();

    private static native int nativeEnumSpreadsheetDeleteRow();

    private static native int nativeEnumSpreadsheetDeleteColumn();

    private static native int nativeEnumArrangeBack();

    private static native int nativeEnumArrangeBackwards();

    private static native int nativeEnumArrangeForwards();

    private static native int nativeEnumArrangeFront();

    /**
     * Autoshape getters, each paired with one AUTOSHAPES_ constant.
     */
    private static native int nativeEnumAutoshapesArrow();

    private static native int nativeEnumAutoshapesDiamond();

    private static native int nativeEnumAutoshapesEllipse();

    private static native int nativeEnumAutoshapesWedgeEllipseCallout();

    private static native int nativeEnumAutoshapesIsocelesTriangle();

    private static native int nativeEnumAutoshapesWedgeRectCallout();

    private static native int nativeEnumAutoshapesLeftRightArrow();

    private static native int nativeEnumAutoshapesLine();

    private static native int nativeEnumAutoshapesLineWithArrow();

    private static native int nativeEnumAutoshapesPentagon();

    private static native int nativeEnumAutoshapesRect();

    private static native int nativeEnumAutoshapesRightTriangle();

    private static native int nativeEnumAutoshapesRoundRect();

    private static native int nativeEnumAutoshapesStar();

    private static native int nativeEnumAutoshapesTextbox();

    /**
     * Feeds ANNOTATIONS_SAVE, the one constant in this later group that has a doc comment.
     */
    private static native int nativeEnumAnnotationsSave();

    private static native int nativeEnumAnnotationsSaveAsPdf();

    private static native int nativeEnumSearchFindPrev();

    private static native int nativeEnumSearchFindNext();

    private static native int nativeEnumSearchReplace();

    private static native int nativeEnumSearchReplaceAll();

    private static native int nativeEnumSearchList();

    private static native int nativeEnumSearchGotoListResult();

    private static native int nativeEnumSearchCancel();

    private static native int nativeEnumPageAdd();

    private static native int nativeEnumPageDelete();

    private static native int nativeEnumPageDuplicate();

    private static native int nativeEnumPageReorder();

    private static native int nativeEnumDocumentChangeLocation();

    private static native int nativeEnumDocumentDiscardEdits();

    /**
     * Like the others, the last three getters are linked lazily. All of them are still invoked
     * during class initialisation, so a missing one fails the whole enum rather than just its own
     * constant.
     */
    private static native int nativeEnumUpdateClipboard();

    private static native int nativeEnumStartTransaction();

    /**
     * Called last, for STOP_TRANSACTION, after every other constant has been built.
     */
    private static native int nativeEnumStopTransaction();
}
