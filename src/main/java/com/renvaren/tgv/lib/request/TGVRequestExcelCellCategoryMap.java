/*
 * getInstance builds the map on its first call and hands back that same object on every later
 * call.
 */
package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnumMap;

/**
 * Singleton lookup for {@link TGVRequestExcelCellCategory}
 */
public final class TGVRequestExcelCellCategoryMap extends TGVEnumMap<TGVRequestExcelCellCategory>
{
    private static TGVRequestExcelCellCategoryMap instance = null;

    private TGVRequestExcelCellCategoryMap()
    {
        super(TGVRequestExcelCellCategory.class);
    }

    public static synchronized TGVRequestExcelCellCategoryMap getInstance()
    {
        // The method holds the class lock, so concurrent first calls build one map, not two.
        if (instance == null)
        {
            instance = new TGVRequestExcelCellCategoryMap();
        }

        return instance;
    }
}
