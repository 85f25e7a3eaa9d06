package com.renvaren.tgv.lib;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plain surface the engine draws on. Reports its size to the engine and tells the listener once,
 * when the surface first has a size, that the view is ready.
 */
public class TGVDisplay extends SurfaceView implements TGVDisplayInterface, SurfaceHolder.Callback
{
    private final TGVDisplayListener listener;
    private boolean viewReady = false;

    public TGVDisplay(Context context, TGVDisplayListener listener)
    {
        super(context);
        this.listener = listener;
        getHolder().addCallback(this);
    }

    @Override
    public float screenGetXdpi()
    {
        return getResources().getDisplayMetrics().xdpi;
    }

    @Override
    public float screenGetYdpi()
    {
        return getResources().getDisplayMetrics().ydpi;
    }

    @Override
    public int screenGetWidth()
    {
        return getWidth();
    }

    @Override
    public int screenGetHeight()
    {
        return getHeight();
    }

    @Override
    public void screenSetActiveRectangle(int width, int height, int left, int top)
    {
        nativeSetActiveRectangle(width, height, left, top);
    }

    @Override
    public void notifyDialogVisible(boolean visible)
    {
        nativeDialogVisible(visible);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // The size arrives in surfaceChanged, which always follows.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (surfaceSizeChanged(width, height) && !viewReady)
        {
            viewReady = true;
            listener.onViewReady();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        surfaceSizeChanged(0, 0);
    }

    /**
     * Shared with TGVGlDisplay: hands the surface size to the engine.
     *
     * @return true when the surface has an area.
     */
    static boolean surfaceSizeChanged(int width, int height)
    {
        nativeSetScreenSize(width, height);
        return width > 0 && height > 0;
    }

    static native void nativeSetScreenSize(int width, int height);

    static native void nativeSetActiveRectangle(int width, int height, int left, int top);

    static native void nativeDialogVisible(boolean visible);
}
