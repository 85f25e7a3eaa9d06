/*
 * Lazily creates one shared TGVEnumMap for TGVAppMenuItemSelected; the private constructor leaves
 * getInstance as the only way to obtain it.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

/**
 * Singleton lookup for {@link com.renvaren.tgv.lib.app.TGVAppMenuItemSelected}
 * 
 */
public final class TGVAppMenuItemSelectedMap extends TGVEnumMap<TGVAppMenuItemSelected>
{
    private static TGVAppMenuItemSelectedMap instance = null;

    private TGVAppMenuItemSelectedMap()
    {
        super(TGVAppMenuItemSelected.class);
    }

    /**
     * Synchronized on the class, so concurrent first calls construct the map only once.
     */
    public synchronized static TGVAppMenuItemSelectedMap getInstance()
    {
        if (instance == null)
        {
            instance = new TGVAppMenuItemSelectedMap();
        }

        return instance;
    }
}
