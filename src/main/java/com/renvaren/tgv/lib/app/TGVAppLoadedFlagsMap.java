/*
 * Lazily builds a single TGVEnumMap over TGVAppLoadedFlags on the first getInstance call;
 * synchronization keeps racing first callers from creating two instances.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

/**
 * Singleton lookup for {@link TGVAppLoadedFlags}
 */
public final class TGVAppLoadedFlagsMap extends TGVEnumMap<TGVAppLoadedFlags>
{
    private static TGVAppLoadedFlagsMap instance = null;

    private TGVAppLoadedFlagsMap()
    {
        super(TGVAppLoadedFlags.class);
    }

    public static synchronized TGVAppLoadedFlagsMap getInstance()
    {
        if (instance == null)
        {
            instance = new TGVAppLoadedFlagsMap();
        }

        return instance;
    }
}
