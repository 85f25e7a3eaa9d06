package com.renvaren.tgv.lib.config;

/**
 * Keys of the file viewer settings.
 */
public final class TGVConfigFVKeyString
{
    /** background colour of the file viewer */
    public static final String FV_bgColour = "FV_bgColour";
}
