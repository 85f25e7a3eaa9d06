/*
 * Immutable zoom report; for example, a zoom of 98304 is 98304 / 65536 = 1.5, shown as 150%, and
 * 32768 is 50%.
 */
package com.renvaren.tgv.lib.control;

import java.util.EventObject;

/**
 * The zoom of the document and its range, in units where 65536 is 100%.
 */
public class TGVControlZoomEvent extends EventObject
{
    /**
     * Same units as minZoom and maxZoom; nothing checks that it lies between them.
     */
    private final long zoom;
    private final long minZoom;
    private final long maxZoom;

    public TGVControlZoomEvent(Object source, long zoom, long minZoom, long maxZoom)
    {
        super(source);
        this.zoom = zoom;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public long getZoom()
    {
        return zoom;
    }

    public long getMinZoom()
    {
        return minZoom;
    }

    public long getMaxZoom()
    {
        return maxZoom;
    }
}
