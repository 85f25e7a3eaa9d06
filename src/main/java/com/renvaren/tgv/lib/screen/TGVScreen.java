package com.renvaren.tgv.lib.screen;

/**
 * The engine's screen interface; getting it connects the engine to the host's screen.
 */
public final class TGVScreen
{
    private static TGVScreen instance = null;

    private TGVScreen()
    {
        nativeInitScreen();
    }

    public static synchronized TGVScreen getInstance()
    {
        if (instance == null)
        {
            instance = new TGVScreen();
        }
        return instance;
    }

    private native void nativeInitScreen();
}
