package com.renvaren.tgv.lib;

import com.renvaren.tgv.TGVBase;

/**
 * The engine behind a TGVBase activity: loads the native engine library, which every other class
 * of this package needs before its first native call.
 */
public final class TGVCore
{
    private static final String DEFAULT_LIBRARY = "tgv";

    public TGVCore(TGVBase base)
    {
        this(base, DEFAULT_LIBRARY);
    }

    /**
     * @param lib name of the engine library, as System.loadLibrary takes it
     */
    public TGVCore(TGVBase base, String lib)
    {
        System.loadLibrary(lib);
    }

    /**
     * @return true when the engine draws through OpenGL rather than on a plain surface.
     */
    public static boolean useOpenGL()
    {
        return nativeUseOpenGL();
    }

    private static native boolean nativeUseOpenGL();
}
