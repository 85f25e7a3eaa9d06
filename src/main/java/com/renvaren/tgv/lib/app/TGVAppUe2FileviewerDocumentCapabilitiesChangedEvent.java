package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * 
 * Event passed to TGVAppEventListener when
 * TGVAppEventListener.onUe2FileviewerDocumentCapabilitiesChanged is called
 * 
 */
public class TGVAppUe2FileviewerDocumentCapabilitiesChangedEvent extends EventObject
{
    /** If the document has been edited from its original state */
    public boolean  edited;
    /** If saving the document is allowed */
    public boolean  enableSave;
    /** If saving the document in another format is allowed */
    public boolean  enableSaveAs;

    /** if saving the document as a PDF is allowed */
    public boolean  enableSavePdf;
    /** If uploading the document is enabled */
    public boolean  enableUpload;

    /** If uploading the document to another location is allowed */
    public boolean  enableUploadAs;
    /** If it is possible to add annotation to this document */
    public boolean  allowAddAnnotation;
    /** whether existing annotation may be deleted */
    public boolean  allowDeleteAllAnnotations;
    /** if printing the document is allowed */
    public boolean  allowPrint;
    /** if  sharing of the document is allowed */
    public boolean  allowShare;
    /** if sharing of this document as a pdf is allowed */
    public boolean  allowSharePdf;
    /** if emailing the document is allowed */
    public boolean  allowEmail;
    /** if emailing of the document as a pdf is allowed */
    public boolean  allowEmailPdf;
    /** if searching within the document is allowed */
    public boolean  enableSearch;
    /** if selection of reflow in the document is allowed */
    public boolean  enableReflow;
    /** if viewing the document as a slide-show is allowed */
    public boolean  enableSlideshow;

    /** Whether the undo operation in the document 
     *  can be activated */
    public boolean  enableUndo;

    /** Whether the redo operation in the document 
     * can be activated */
    public boolean  enableRedo;
    /** Whether a page in the document can be added*/
    public boolean  enablePageAdd;
    /** Whether a page may be deleted from the document*/
    public boolean  enablePageDelete;
    /** Whether a page may be duplicated*/
    public boolean  enablePageDuplicate;
    /** Whether a pages in the document can be reordered*/
    public boolean  enablePageReorder;

    /**
     * The constructor stores each of these strings as given, with no null check or parsing, so
     * their format is whatever the caller supplies.
     */
    public String   fonts;
    public String   tableOfContents;
    public String   sheetNames;
    public String   templates;
    public String   annotationUserInfo;

    /**
     * Takes the source, then 22 booleans and 5 strings in field order. Swapping two booleans or
     * two strings still compiles, so a caller must keep this exact order; adding a field means
     * updating every call site.
     */
    public TGVAppUe2FileviewerDocumentCapabilitiesChangedEvent(Object source, boolean edited,
            boolean enableSave, boolean enableSaveAs, boolean enableSavePdf, boolean enableUpload,
            boolean enableUploadAs, boolean allowAddAnnotation, boolean allowDeleteAllAnnotations,
            boolean allowPrint, boolean allowShare, boolean allowSharePdf, boolean allowEmail,
            boolean allowEmailPdf, boolean enableSearch, boolean enableReflow,
            boolean enableSlideshow, boolean enableUndo, boolean enableRedo, boolean enablePageAdd,
            boolean enablePageDelete, boolean enablePageDuplicate, boolean enablePageReorder,
            String fonts, String tableOfContents, String sheetNames, String templates,
            String annotationUserInfo)
    {
        // EventObject rejects a null source with IllegalArgumentException, so the event cannot be
        // built without one.
        super(source);
        // All fields are public and non-final, so any holder of the event can change them after
        // construction.
        this.edited = edited;
        this.enableSave = enableSave;
        this.enableSaveAs = enableSaveAs;
        this.enableSavePdf = enableSavePdf;
        this.enableUpload = enableUpload;
        this.enableUploadAs = enableUploadAs;
        this.allowAddAnnotation = allowAddAnnotation;
        this.allowDeleteAllAnnotations = allowDeleteAllAnnotations;
        this.allowPrint = allowPrint;
        this.allowShare = allowShare;
        this.allowSharePdf = allowSharePdf;
        this.allowEmail = allowEmail;
        this.allowEmailPdf = allowEmailPdf;
        this.enableSearch = enableSearch;
        this.enableReflow = enableReflow;
        this.enableSlideshow = enableSlideshow;
        this.enableUndo = enableUndo;
        this.enableRedo = enableRedo;
        this.enablePageAdd = enablePageAdd;
        this.enablePageDelete = enablePageDelete;
        this.enablePageDuplicate = enablePageDuplicate;
        this.enablePageReorder = enablePageReorder;
        this.fonts = fonts;
        this.tableOfContents = tableOfContents;
        this.sheetNames = sheetNames;
        this.templates = templates;
        this.annotationUserInfo = annotationUserInfo;
    }

}
