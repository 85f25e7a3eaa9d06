/*
 * Keeps one shared TGVEnumMap over TGVAppInitFailedCode, created on the first getInstance call;
 * getInstance is synchronized, so concurrent first calls still build only one instance.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

/**
 * Singleton lookup for {@link TGVAppInitFailedCode}
 */
public final class TGVAppInitFailedCodeMap extends TGVEnumMap<TGVAppInitFailedCode>
{
    private static TGVAppInitFailedCodeMap instance = null;

    private TGVAppInitFailedCodeMap()
    {
        super(TGVAppInitFailedCode.class);
    }

    public static synchronized TGVAppInitFailedCodeMap getInstance()
    {
        if (instance == null)
        {
            instance = new TGVAppInitFailedCodeMap();
        }

        return instance;
    }
}
