package com.renvaren.tgv.lib;

/**
 * Implemented by the enums whose values are shared with the native layer.
 */
public interface TGVEnum
{
    /**
     * @return the value the native layer uses for this constant.
     */
    public int toInt();
}
