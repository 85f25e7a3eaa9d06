package com.renvaren.tgv.lib.request;

/**
 * The engine asks whether it may go on to its next view.
 */
public class TGVRequestTransitionEvent extends TGVRequestResultEvent
{
    public TGVRequestTransitionEvent(Object source, int requestId)
    {
        super(source, requestId);
    }
}
