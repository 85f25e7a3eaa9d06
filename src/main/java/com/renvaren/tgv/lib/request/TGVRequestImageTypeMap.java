/*
 * The first getInstance call creates the map, and each later call returns the stored one.
 */
package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnumMap;

/**
 * Singleton lookup for {@link TGVRequestImageType}
 */
public final class TGVRequestImageTypeMap extends TGVEnumMap<TGVRequestImageType>
{
    private static TGVRequestImageTypeMap instance = null;

    /**
     * Private, so getInstance is the only way to obtain a map.
     */
    private TGVRequestImageTypeMap()
    {
        super(TGVRequestImageType.class);
    }

    public static synchronized TGVRequestImageTypeMap getInstance()
    {
        if (instance == null)
        {
            instance = new TGVRequestImageTypeMap();
        }

        return instance;
    }
}
