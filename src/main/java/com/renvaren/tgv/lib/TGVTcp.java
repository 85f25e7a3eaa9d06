package com.renvaren.tgv.lib;

import android.content.Context;

/**
 * Registers the host's socket access with the engine.
 */
public final class TGVTcp
{
    public TGVTcp(Context context)
    {
        nativeInitTcp();
    }

    private native void nativeInitTcp();
}
