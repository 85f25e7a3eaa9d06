/*
 * Holds one lazily created TGVEnumMap over TGVAppCharSet, so any code turning native character set
 * ints back into constants shares a single lookup.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

/**
 * Singleton lookup for {@link TGVAppCharSet}
 */
public final class TGVAppCharSetMap extends TGVEnumMap<TGVAppCharSet>
{
    private static TGVAppCharSetMap instance = null;

    private TGVAppCharSetMap()
    {
        super(TGVAppCharSet.class);
    }

    public static synchronized TGVAppCharSetMap getInstance()
    {
        if (instance == null)
        {
            instance = new TGVAppCharSetMap();
        }

        return instance;
    }
}
