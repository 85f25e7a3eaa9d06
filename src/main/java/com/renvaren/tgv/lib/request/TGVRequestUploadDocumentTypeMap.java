/*
 * The map is created lazily by getInstance and then shared by every caller.
 */
package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.TGVEnumMap;

/**
 * Singleton lookup for {@link TGVRequestUploadDocumentType}
 */
public final class TGVRequestUploadDocumentTypeMap extends TGVEnumMap<TGVRequestUploadDocumentType>
{
    /**
     * Null until the first getInstance call, and read or written only inside that synchronized
     * method.
     */
    private static TGVRequestUploadDocumentTypeMap instance = null;

    private TGVRequestUploadDocumentTypeMap()
    {
        super(TGVRequestUploadDocumentType.class);
    }

    public static synchronized TGVRequestUploadDocumentTypeMap getInstance()
    {
        if (instance == null)
        {
            instance = new TGVRequestUploadDocumentTypeMap();
        }

        return instance;
    }
}
