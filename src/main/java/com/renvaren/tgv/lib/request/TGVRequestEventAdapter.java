/*
 * Each of the eight listener methods has an empty body, so a subclass overrides only the requests
 * it answers.
 */
package com.renvaren.tgv.lib.request;

/**
 * Adapter class for the TGVRequestEventListener interface; override the requests handled.
 */
public class TGVRequestEventAdapter implements TGVRequestEventListener
{
    @Override
    public void onString(TGVRequestString event)
    {
    }

    @Override
    public void onExcelCellEdit(TGVRequestExcelCellEdit event)
    {
    }

    @Override
    public void onGetClipboard(TGVRequestGetClipboard event)
    {
    }

    @Override
    public void onGetImage(TGVRequestGetImage event)
    {
    }

    @Override
    public void onGetSavePath(TGVRequestGetSavePath event)
    {
    }

    @Override
    public void onMessageEdit(TGVRequestMessageEdit event)
    {
    }

    @Override
    public void onUploadDocument(TGVRequestUploadDocument event)
    {
    }

    /**
     * An unanswered event keeps its defaults: result ACCEPTED, response null.
     */
    @Override
    public void onTransition(TGVRequestTransitionEvent event)
    {
    }
}
