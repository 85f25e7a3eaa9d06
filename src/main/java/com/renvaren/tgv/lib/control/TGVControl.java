/*
 * Zoom reports from the engine arrive through fireZoomEvent, which wraps the three values in one
 * TGVControlZoomEvent and posts an onZoom call per listener to the main looper; the singleton's
 * constructor runs nativeInitControl once.
 */
package com.renvaren.tgv.lib.control;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

/**
 * Passes the engine's view control notifications, such as the zoom, to listeners on the UI
 * thread.
 */
public final class TGVControl
{
    private static TGVControl instance = null;

    private final Set<TGVControlListener> listeners = new CopyOnWriteArraySet<TGVControlListener>();
    private final Handler msgQueue = new Handler(Looper.getMainLooper());

    private TGVControl()
    {
        nativeInitControl();
    }

    public static synchronized TGVControl getInstance()
    {
        if (instance == null)
        {
            instance = new TGVControl();
        }
        return instance;
    }

    public boolean addControlListener(TGVControlListener l)
    {
        return listeners.add(l);
    }

    public boolean removeControlListener(TGVControlListener l)
    {
        return listeners.remove(l);
    }

    /**
     * Called by the engine when the zoom or its range changes.
     */
    void fireZoomEvent(long zoom, long minZoom, long maxZoom)
    {
        // Built once and shared by every listener of this fire; the event is immutable, so sharing
        // it needs no copying.
        final TGVControlZoomEvent event = new TGVControlZoomEvent(this, zoom, minZoom, maxZoom);
        for (final TGVControlListener listener : listeners)
        {
            // The calls run later on the UI thread in posting order; fireZoomEvent returns without
            // waiting for them.
            msgQueue.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onZoom(event);
                }
            });
        }
    }

    private native void nativeInitControl();
}
