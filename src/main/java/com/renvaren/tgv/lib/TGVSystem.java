package com.renvaren.tgv.lib;

import android.content.Context;

/**
 * Registers the host's system services with the engine.
 */
public final class TGVSystem
{
    public TGVSystem(Context context)
    {
        nativeInitSystem();
    }

    private native void nativeInitSystem();
}
