package com.renvaren.tgv.lib;

/**
 * Told when a display has its surface and size, so the engine can be started on it.
 */
public interface TGVDisplayListener
{
    public void onViewReady();
}
