package com.renvaren.tgv.lib.control;

/**
 * Adapter class for the TGVControlListener interface; override the events needed.
 */
public class TGVControlAdapter implements TGVControlListener
{
    @Override
    public void onZoom(TGVControlZoomEvent event)
    {
    }
}
