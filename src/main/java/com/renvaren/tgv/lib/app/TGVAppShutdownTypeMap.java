/*
 * Supplies a single TGVEnumMap over TGVAppShutdownType, built on first use; getInstance is
 * synchronized so that concurrent first calls cannot produce two maps.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

/**
 * Singleton lookup for {@link TGVAppShutdownType}
 */
public final class TGVAppShutdownTypeMap extends TGVEnumMap<TGVAppShutdownType>
{
    private static TGVAppShutdownTypeMap instance = null;

    private TGVAppShutdownTypeMap()
    {
        super(TGVAppShutdownType.class);
    }

    public static synchronized TGVAppShutdownTypeMap getInstance()
    {
        if (instance == null)
        {
            instance = new TGVAppShutdownTypeMap();
        }

        return instance;
    }
}
