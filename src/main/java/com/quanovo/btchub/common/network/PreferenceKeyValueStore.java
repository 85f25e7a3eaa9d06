/*
 * Adapts the app's BasePreferences storage to the KeyValueStore interface used by the API layer.
 * Each string or long read or write is forwarded to the shared BasePreferences instance, and
 * getInstance hands out one lazily created adapter.
 */
package com.quanovo.btchub.common.network;

import com.quanovo.btchub.api2.KeyValueStore;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;

public class PreferenceKeyValueStore implements KeyValueStore {

    private static PreferenceKeyValueStore instance;

    /**
     * Creates the adapter on the first call and returns that same object on every later call.
     */
    public static PreferenceKeyValueStore getInstance() {
        if (instance == null) {
            instance = new PreferenceKeyValueStore();
        }
        return instance;
    }

    @Override
    public void set(String key, String value) {
        BasePreferences.getInstance().putString(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        BasePreferences.getInstance().putLong(key, value);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return BasePreferences.getInstance().getString(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return BasePreferences.getInstance().getLong(key, defaultValue);
    }
}
