package com.renvaren.tgv.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

/**
 * GL surface whose renderer is also told when its GL content is lost with the surface.
 */
public class TGVGLSurfaceView extends GLSurfaceView
{
    public interface Renderer extends GLSurfaceView.Renderer
    {
        /**
         * The surface and everything drawn on it is gone.
         */
        public void onInvalidate();
    }

    private Renderer renderer;

    public TGVGLSurfaceView(Context context)
    {
        super(context);
    }

    public void setRenderer(Renderer renderer)
    {
        this.renderer = renderer;
        super.setRenderer(renderer);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (renderer != null)
        {
            final Renderer lost = renderer;
            queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    lost.onInvalidate();
                }
            });
        }
        super.surfaceDestroyed(holder);
    }
}
