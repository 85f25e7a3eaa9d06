/*
 * Callback for zoom changes, which TGVControl delivers on the main looper.
 */
package com.renvaren.tgv.lib.control;

import java.util.EventListener;

public interface TGVControlListener extends EventListener
{
    public void onZoom(TGVControlZoomEvent event);
}
