/*
 * Two-way bridge for engine requests. The engine calls a package-private fire method, which builds
 * a typed request event, turning native int codes into enum constants through the singleton maps.
 * post then queues one dispatch per listener on the main looper. A listener answers by passing the
 * event to the matching notify method; all of these funnel into notifyResult, which sends the
 * request id, the result's int code and the response string back to native code. The request id is
 * what ties an answer to its request.
 */
package com.renvaren.tgv.lib.request;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

/**
 * Passes the engine's requests to the listeners on the UI thread and hands their answers back to
 * the engine.
 */
public final class TGVRequest
{
    private static TGVRequest instance = null;

    /**
     * Copy-on-write: a listener added twice is kept once, and a post loop works on a snapshot of
     * the set.
     */
    private final Set<TGVRequestEventListener> listeners =
            new CopyOnWriteArraySet<TGVRequestEventListener>();
    private final Handler msgQueue = new Handler(Looper.getMainLooper());

    private TGVRequest()
    {
        // Runs once, on the first getInstance call, before any listener can register.
        nativeInitRequest();
    }

    public static synchronized TGVRequest getInstance()
    {
        if (instance == null)
        {
            instance = new TGVRequest();
        }
        return instance;
    }

    public boolean addRequestEventListener(TGVRequestEventListener l)
    {
        return listeners.add(l);
    }

    public boolean removeRequestEventListener(TGVRequestEventListener l)
    {
        return listeners.remove(l);
    }

    /**
     * The notify methods differ only in parameter type; each accepts just its own request kind and
     * forwards to notifyResult.
     */
    public void notifyString(TGVRequestString event)
    {
        notifyResult(event);
    }

    public void notifyExcelCellEdit(TGVRequestExcelCellEdit event)
    {
        notifyResult(event);
    }

    public void notifyGetClipboard(TGVRequestGetClipboard event)
    {
        notifyResult(event);
    }

    public void notifyGetImage(TGVRequestGetImage event)
    {
        notifyResult(event);
    }

    public void notifyGetSavePath(TGVRequestGetSavePath event)
    {
        notifyResult(event);
    }

    public void notifyMessageEdit(TGVRequestMessageEdit event)
    {
        notifyResult(event);
    }

    public void notifyUploadDocument(TGVRequestUploadDocument event)
    {
        notifyResult(event);
    }

    public void notifyTransition(TGVRequestTransitionEvent event)
    {
        notifyResult(event);
    }

    private void notifyResult(TGVRequestResultEvent event)
    {
        // Every listener receives the same event object, so if two listeners each answer, two
        // results go to native code for one requestId.
        nativeNotifyResult(event.getRequestId(), event.getResult().toInt(), event.getResponse());
    }

    /* Called by the engine, one method for each kind of request. */

    void fireString(int requestId, String caption, String defaultString, int maxChar,
            boolean multiline, boolean secret)
    {
        post(new TGVRequestString(this, requestId, caption, defaultString, maxChar, multiline,
                secret));
    }

    void fireExcelCellEdit(int requestId, String caption, String defaultString, int maxChar,
            boolean multiline, ExcelFormulaCategory[] categories, int cellCategory)
    {
        // cellCategory is translated here, before posting, so listeners see the map's constant
        // rather than the raw int.
        post(new TGVRequestExcelCellEdit(this, requestId, caption, defaultString, maxChar,
                multiline, categories,
                TGVRequestExcelCellCategoryMap.getInstance().get(cellCategory)));
    }

    void fireGetClipboard(int requestId)
    {
        post(new TGVRequestGetClipboard(this, requestId));
    }

    void fireGetImage(int requestId, int imageType)
    {
        post(new TGVRequestGetImage(this, requestId,
                TGVRequestImageTypeMap.getInstance().get(imageType)));
    }

    void fireGetSavePath(int requestId)
    {
        post(new TGVRequestGetSavePath(this, requestId));
    }

    void fireMessageEdit(int requestId, String[] attachments, String[] mimeTypes, String to,
            String cc, String bcc, String subject, String message)
    {
        post(new TGVRequestMessageEdit(this, requestId, attachments, mimeTypes, to, cc, bcc,
                subject, message));
    }

    void fireUploadDocument(int requestId, String fileNameTemp, String fileNameOriginal, int type)
    {
        post(new TGVRequestUploadDocument(this, requestId, fileNameTemp, fileNameOriginal,
                TGVRequestUploadDocumentTypeMap.getInstance().get(type)));
    }

    void fireTransition(int requestId)
    {
        post(new TGVRequestTransitionEvent(this, requestId));
    }

    /**
     * Routes the request by its type to each listener on the UI thread.
     */
    private void post(final TGVRequestResultEvent event)
    {
        // With no listeners registered nothing is posted, and the request gets no answer from this
        // class.
        for (final TGVRequestEventListener listener : listeners)
        {
            // The dispatch runs later on the UI thread; the fire method returns before any
            // listener sees the request.
            msgQueue.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The first matching branch wins; an event of none of these types reaches no
                    // listener method and is dropped silently.
                    if (event instanceof TGVRequestString) {
                        listener.onString((TGVRequestString) event);
                    } else if (event instanceof TGVRequestExcelCellEdit) {
                        listener.onExcelCellEdit((TGVRequestExcelCellEdit) event);
                    } else if (event instanceof TGVRequestGetClipboard) {
                        listener.onGetClipboard((TGVRequestGetClipboard) event);
                    } else if (event instanceof TGVRequestGetImage) {
                        listener.onGetImage((TGVRequestGetImage) event);
                    } else if (event instanceof TGVRequestGetSavePath) {
                        listener.onGetSavePath((TGVRequestGetSavePath) event);
                    } else if (event instanceof TGVRequestMessageEdit) {
                        listener.onMessageEdit((TGVRequestMessageEdit) event);
                    } else if (event instanceof TGVRequestUploadDocument) {
                        listener.onUploadDocument((TGVRequestUploadDocument) event);
                    } else if (event instanceof TGVRequestTransitionEvent) {
                        listener.onTransition((TGVRequestTransitionEvent) event);
                    }
                }
            });
        }
    }

    private native void nativeInitRequest();

    private native void nativeNotifyResult(int requestId, int result, String response);
}
