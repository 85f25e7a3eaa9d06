package com.renvaren.tgv.lib.request;

/**
 * The engine asks where to save a document; the response is the path.
 */
public class TGVRequestGetSavePath extends TGVRequestResultEvent
{
    public TGVRequestGetSavePath(Object source, int requestId)
    {
        super(source, requestId);
    }
}
