/*
 * One shared TGVEnumMap over TGVAppLoadedStatus, created when getInstance is first called; the
 * synchronized getter makes every caller receive that same instance.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

/**
 * Singleton lookup for {@link TGVAppLoadedStatus}
 */
public final class TGVAppLoadedStatusMap extends TGVEnumMap<TGVAppLoadedStatus>
{
    private static TGVAppLoadedStatusMap instance = null;

    private TGVAppLoadedStatusMap()
    {
        super(TGVAppLoadedStatus.class);
    }

    public static synchronized TGVAppLoadedStatusMap getInstance()
    {
        if (instance == null)
        {
            instance = new TGVAppLoadedStatusMap();
        }

        return instance;
    }
}
