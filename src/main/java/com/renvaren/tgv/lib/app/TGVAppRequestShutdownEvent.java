package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Sent when Renvaren Widgets asks to be shut down.
 */
public class TGVAppRequestShutdownEvent extends EventObject
{
    private final TGVAppShutdownType shutdownType;

    public TGVAppRequestShutdownEvent(Object source, TGVAppShutdownType shutdownType)
    {
        super(source);
        this.shutdownType = shutdownType;
    }

    public TGVAppShutdownType getShutdownType()
    {
        return shutdownType;
    }
}
