/*
 * Singleton with no state of its own: set forwards the constant's native int to nativeSetLocale
 * and maps a return of 1 to COMMAND_QUEUED, and anything else to COMMAND_FAILED.
 */
package com.renvaren.tgv.lib.locale;

import com.renvaren.tgv.lib.TGVCommandResult;

/**
 * Sets the language of the engine's interface.
 */
public final class TGVLocale
{
    private static TGVLocale instance = null;

    private TGVLocale()
    {
    }

    public static synchronized TGVLocale getInstance()
    {
        if (instance == null)
        {
            instance = new TGVLocale();
        }
        return instance;
    }

    public TGVCommandResult set(TGVLocaleLocales locale)
    {
        // A null locale throws NullPointerException here.
        return (nativeSetLocale(locale.toInt()) == 1) ? TGVCommandResult.COMMAND_QUEUED :
                TGVCommandResult.COMMAND_FAILED;
    }

    private native int nativeSetLocale(int locale);
}
