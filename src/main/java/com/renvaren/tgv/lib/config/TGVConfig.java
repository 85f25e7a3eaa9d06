/*
 * Process-wide settings gateway: the first getInstance call creates the object and runs
 * nativeInitConfig. setInt and setString hand the key and value to native code and report only
 * whether the command was queued. fireConfigReadyEvent posts onConfigReady for each registered
 * listener to the main looper.
 */
package com.renvaren.tgv.lib.config;

import android.os.Handler;
import android.os.Looper;

import com.renvaren.tgv.lib.TGVCommandResult;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

/**
 * Settings of the engine, by key (see {@link TGVConfigKeyString}). The engine tells the listeners
 * on the UI thread when it is ready to take them.
 */
public final class TGVConfig
{
    private static TGVConfig instance = null;

    /**
     * A copy-on-write set keeps a listener added twice only once, and each loop sees a snapshot,
     * so adding or removing listeners during a fire does not change that fire.
     */
    private final Set<TGVConfigEventListener> listeners = new CopyOnWriteArraySet<TGVConfigEventListener>();
    private final Handler msgQueue = new Handler(Looper.getMainLooper());

    private TGVConfig()
    {
        nativeInitConfig();
    }

    public static synchronized TGVConfig getInstance()
    {
        if (instance == null)
        {
            instance = new TGVConfig();
        }
        return instance;
    }

    public boolean addConfigEventListener(TGVConfigEventListener l)
    {
        return listeners.add(l);
    }

    public boolean removeConfigEventListener(TGVConfigEventListener l)
    {
        return listeners.remove(l);
    }

    public TGVCommandResult setInt(String key, int value)
    {
        // A native return of 1 means queued; any other value, such as 0, gives COMMAND_FAILED.
        return (nativeSetInt(key, value) == 1) ? TGVCommandResult.COMMAND_QUEUED :
                TGVCommandResult.COMMAND_FAILED;
    }

    public TGVCommandResult setString(String key, String value)
    {
        return (nativeSetString(key, value) == 1) ? TGVCommandResult.COMMAND_QUEUED :
                TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Called by the engine when it is ready to take its settings.
     */
    void fireConfigReadyEvent()
    {
        for (final TGVConfigEventListener listener : listeners)
        {
            // Each listener gets its own posted call, captured now, so a listener removed before
            // the UI thread runs that call is still invoked.
            msgQueue.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onConfigReady();
                }
            });
        }
    }

    private native void nativeInitConfig();

    private native int nativeSetInt(String key, int value);

    private native int nativeSetString(String key, String value);
}
