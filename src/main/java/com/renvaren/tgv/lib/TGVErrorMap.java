/*
 * Builds the code-to-TGVError map once, on first request; synchronized getInstance stops
 * concurrent first calls from building two.
 */
package com.renvaren.tgv.lib;

/**
 * Singleton lookup for {@link TGVError}
 */
public final class TGVErrorMap extends TGVEnumMap<TGVError>
{
    private static TGVErrorMap instance = null;

    private TGVErrorMap()
    {
        super(TGVError.class);
    }

    public static synchronized TGVErrorMap getInstance()
    {
        if (instance == null)
        {
            instance = new TGVErrorMap();
        }

        return instance;
    }
}
