package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Describes the paragraph alignment option for the selection available within the library.
 * 
 */
public enum TGVAppUe2FileviewerSelAttributesHorizontalAlignment implements TGVEnum {

    /**
     * As with the menu enum, each value is fetched from a native method during class
     * initialisation, so the native library must be loaded before first use.
     */
    LEFT(nativeEnumLeft()),

    RIGHT(nativeEnumRight()),

    CENTRE(nativeEnumCentre()),

    FULL(nativeEnumFull());

    private final int value;

    private TGVAppUe2FileviewerSelAttributesHorizontalAlignment(int value)
    {
        this.value = value;
    }

    @Override
    public final int toInt()
    {
        // This is the native value, not ordinal().
        return value;
    }

    /**
     * 
     * @return integer representation of the left field
     */
    private static native int nativeEnumLeft();

    /**
     * 
     * @return  integer representation of the right field
     */
    private static native int nativeEnumRight();

    /**
     * 
     * @return integer representation of the centre field
     */
    private static native int nativeEnumCentre();

    /**
     * 
     * @return integer representation of the full field
     */
    private static native int nativeEnumFull();
}
