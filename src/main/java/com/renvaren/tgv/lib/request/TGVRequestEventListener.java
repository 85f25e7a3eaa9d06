package com.renvaren.tgv.lib.request;

import java.util.EventListener;

/**
 * Requests of the engine to the host. Each is answered through the matching notify method of
 * {@link TGVRequest}; the engine waits for the answer.
 */
public interface TGVRequestEventListener extends EventListener
{
    public void onString(TGVRequestString event);

    public void onExcelCellEdit(TGVRequestExcelCellEdit event);

    public void onGetClipboard(TGVRequestGetClipboard event);

    public void onGetImage(TGVRequestGetImage event);

    public void onGetSavePath(TGVRequestGetSavePath event);

    public void onMessageEdit(TGVRequestMessageEdit event);

    public void onUploadDocument(TGVRequestUploadDocument event);

    public void onTransition(TGVRequestTransitionEvent event);
}
