package com.quanovo.btchub.common.preferences;

/**
 * The names some screens use for the listeners in the listeners package.
 */
public class PreferenceListeners {
    public interface TintChangeListener extends com.quanovo.btchub.common.preferences.listeners.TintChangeListener {
    }

    public interface HeaderRefreshListener extends com.quanovo.btchub.common.preferences.listeners.HeaderRefreshListener {
    }
}
