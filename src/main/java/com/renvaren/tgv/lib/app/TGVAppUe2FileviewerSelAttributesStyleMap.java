/*
 * Supplies one shared TGVEnumMap for the text-style enum, created on demand by passing the enum
 * class up to the base constructor.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVAppUe2FileviewerSelAttributesStyleMap extends TGVEnumMap<TGVAppUe2FileviewerSelAttributesStyle>
{
    private static TGVAppUe2FileviewerSelAttributesStyleMap instance = null;
    
    private TGVAppUe2FileviewerSelAttributesStyleMap()
    {
        super(TGVAppUe2FileviewerSelAttributesStyle.class);
    }
    
    /**
     * Locks the class so that the null check and construction happen as one step, and callers
     * always receive the same map.
     */
    public static synchronized TGVAppUe2FileviewerSelAttributesStyleMap getInstance()
    {
        if (instance == null)
        {
            instance = new TGVAppUe2FileviewerSelAttributesStyleMap();
        }
        
        return instance;
    }
};
