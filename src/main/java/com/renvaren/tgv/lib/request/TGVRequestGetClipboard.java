package com.renvaren.tgv.lib.request;

/**
 * The engine asks for the text on the clipboard; the response is the text, or null for none.
 */
public class TGVRequestGetClipboard extends TGVRequestResultEvent
{
    public TGVRequestGetClipboard(Object source, int requestId)
    {
        super(source, requestId);
    }
}
