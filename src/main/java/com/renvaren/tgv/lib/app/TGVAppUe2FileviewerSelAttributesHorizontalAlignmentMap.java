/*
 * Holds one lazily built TGVEnumMap for the horizontal alignment enum, reachable only through
 * getInstance because the constructor is private.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

/**
 * Singleton lookup for {@link TGVAppUe2FileviewerSelAttributesHorizontalAlignment} 
 * 
 */
public final class TGVAppUe2FileviewerSelAttributesHorizontalAlignmentMap
        extends
        TGVEnumMap<TGVAppUe2FileviewerSelAttributesHorizontalAlignment>
{
    private static TGVAppUe2FileviewerSelAttributesHorizontalAlignmentMap instance = null;

    private TGVAppUe2FileviewerSelAttributesHorizontalAlignmentMap()
    {
        super(TGVAppUe2FileviewerSelAttributesHorizontalAlignment.class);
    }

    /**
     * Locks the class on every call, not just the first, so two threads racing to create the map
     * still get the same instance.
     */
    public synchronized static TGVAppUe2FileviewerSelAttributesHorizontalAlignmentMap getInstance()
    {
        if (instance == null)
        {
            instance = new TGVAppUe2FileviewerSelAttributesHorizontalAlignmentMap();
        }

        return instance;
    }
}
