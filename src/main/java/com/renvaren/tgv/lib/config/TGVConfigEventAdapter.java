package com.renvaren.tgv.lib.config;

/**
 * Adapter class for the TGVConfigEventListener interface; override the events needed.
 */
public class TGVConfigEventAdapter implements TGVConfigEventListener
{
    @Override
    public void onConfigReady()
    {
    }
}
