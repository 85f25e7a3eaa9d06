package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * Sent when an application of Renvaren Widgets has started. Its handles identify the application
 * to removeEmbedded and bringEmbeddedToFront.
 */
public class TGVAppInitCompleteEvent extends EventObject
{
    private final int appHandlePtr;
    private final int initFnPtr;

    public TGVAppInitCompleteEvent(Object source, int appHandlePtr, int initFnPtr)
    {
        super(source);
        this.appHandlePtr = appHandlePtr;
        this.initFnPtr = initFnPtr;
    }

    public int getAppHandlePtr()
    {
        return appHandlePtr;
    }

    public int getInitFnPtr()
    {
        return initFnPtr;
    }
}
