/*
 * Immutable answer to a file information query; title, author and subject are stored as given, so
 * any of them may be null.
 */
package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Information on the current document, answering TGVApp.getFileInfo.
 */
public class TGVAppFileInfoResultEvent extends EventObject
{
    public final String title;
    public final String author;
    public final String subject;

    public TGVAppFileInfoResultEvent(Object source, String title, String author, String subject)
    {
        super(source);
        this.title = title;
        this.author = author;
        this.subject = subject;
    }
}
