package com.renvaren.tgv.lib.config;

import java.util.EventListener;

public interface TGVConfigEventListener extends EventListener
{
    /**
     * The engine is ready to take its settings.
     */
    public void onConfigReady();
}
