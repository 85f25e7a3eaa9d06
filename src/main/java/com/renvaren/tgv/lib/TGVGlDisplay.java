/*
 * Shows the engine's output on a GL surface, forwarding the display calls to the same static
 * natives as TGVDisplay. Each surface change is first handled by GLSurfaceView, then its size goes
 * to the engine, and the first change with an area tells the listener the view is ready.
 */
package com.renvaren.tgv.lib;

import android.content.Context;
import android.view.SurfaceHolder;

/**
 * OpenGL surface the engine draws on, the GL counterpart of {@link TGVDisplay}.
 */
public class TGVGlDisplay extends TGVGLSurfaceView implements TGVDisplayInterface
{
    private final TGVDisplayListener listener;
    /**
     * Never reset, so a surface that is destroyed and recreated does not announce readiness again.
     */
    private boolean viewReady = false;

    public TGVGlDisplay(Context context, TGVDisplayListener listener)
    {
        super(context);
        this.listener = listener;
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
        TGVDisplay.nativeSetActiveRectangle(width, height, left, top);
    }

    @Override
    public void notifyDialogVisible(boolean visible)
    {
        TGVDisplay.nativeDialogVisible(visible);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        super.surfaceChanged(holder, format, width, height);
        if (TGVDisplay.surfaceSizeChanged(width, height) && !viewReady)
        {
            viewReady = true;
            listener.onViewReady();
        }
    }

    /**
     * The frame drawn by the engine is shown once onDrawFrame returns, so a swap asks for a frame.
     */
    public void swapBuffers()
    {
        // Only asks the GL thread for a frame and returns before that frame is drawn.
        requestRender();
    }
}
