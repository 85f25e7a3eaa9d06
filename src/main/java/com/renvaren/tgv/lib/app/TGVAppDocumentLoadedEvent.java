/*
 * Carries the details of a finished document load from its source to listeners as public final
 * fields, set once in the constructor and never changed.
 */
package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Sent when a document has finished loading.
 */
public class TGVAppDocumentLoadedEvent extends EventObject
{
    /**
     * FULLY_LOADED or PARTIALLY_LOADED, telling whether the whole document could be read.
     */
    public final TGVAppLoadedStatus status;
    public final int numPages;
    public final boolean readOnly;
    public final boolean paginatable;
    public final boolean protectedDocument;
    public final int approxChars;
    public final TGVAppCharSet charSet;
    public final TGVAppLoadedFlags flags;

    public TGVAppDocumentLoadedEvent(Object source, TGVAppLoadedStatus status, int numPages,
            boolean readOnly, boolean paginatable, boolean protectedDocument, int approxChars,
            TGVAppCharSet charSet, TGVAppLoadedFlags flags)
    {
        // EventObject throws IllegalArgumentException on a null source; the other arguments,
        // including null enum values, are stored as given.
        super(source);
        this.status = status;
        this.numPages = numPages;
        this.readOnly = readOnly;
        this.paginatable = paginatable;
        this.protectedDocument = protectedDocument;
        this.approxChars = approxChars;
        this.charSet = charSet;
        this.flags = flags;
    }
}
