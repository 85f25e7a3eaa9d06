/*
 * Immutable failure notice holding the TGVAppInitFailedCode that says which start-up step failed;
 * the code is stored as given and may be null.
 */
package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Sent when Renvaren Widgets could not start.
 */
public class TGVAppInitFailedEvent extends EventObject
{
    private final TGVAppInitFailedCode failedCode;

    public TGVAppInitFailedEvent(Object source, TGVAppInitFailedCode failedCode)
    {
        super(source);
        this.failedCode = failedCode;
    }

    public TGVAppInitFailedCode getFailedCode()
    {
        return failedCode;
    }
}
