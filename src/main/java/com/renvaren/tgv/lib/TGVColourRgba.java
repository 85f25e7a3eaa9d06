package com.renvaren.tgv.lib;

/**
 * A colour as the native layer packs it: red in the top byte, then green, blue and alpha.
 */
public class TGVColourRgba
{
    public int r;
    public int g;
    public int b;
    public int a;

    public TGVColourRgba(int rgba)
    {
        r = (rgba >>> 24) & 0xFF;
        g = (rgba >>> 16) & 0xFF;
        b = (rgba >>> 8) & 0xFF;
        a = rgba & 0xFF;
    }
}
