package com.renvaren.tgv.lib;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Surface for video the engine plays, placed below the display it belongs to.
 */
public class TGVVideo extends SurfaceView
{
    public TGVVideo(Context context, TGVDisplayInterface display)
    {
        super(context);
    }

    /**
     * @return true when the engine plays video on a surface of its own.
     */
    public static boolean isVideoEnabled()
    {
        return nativeIsVideoEnabled();
    }

    private static native boolean nativeIsVideoEnabled();
}
