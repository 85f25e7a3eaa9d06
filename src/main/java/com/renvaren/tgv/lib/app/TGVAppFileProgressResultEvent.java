/*
 * Immutable progress report for one file transfer, keyed by fileHandle; the byte count and error
 * code are stored as given, without checks.
 */
package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Progress of a file transfer of Renvaren Widgets.
 */
public class TGVAppFileProgressResultEvent extends EventObject
{
    public final int fileHandle;
    public final int errCode;
    public final int bytesDone;

    public TGVAppFileProgressResultEvent(Object source, int fileHandle, int errCode, int bytesDone)
    {
        super(source);
        this.fileHandle = fileHandle;
        this.errCode = errCode;
        this.bytesDone = bytesDone;
    }
}
