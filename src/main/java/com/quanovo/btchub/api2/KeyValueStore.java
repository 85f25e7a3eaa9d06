/*
 * Stores string and long values by key; each getter takes a default, which AuthManager uses for
 * keys it has not saved.
 */
package com.quanovo.btchub.api2;

public interface KeyValueStore {

    void putLong(String key, long value);

    long getLong(String key, long defaultValue);

    void set(String key, String value);

    String getString(String key, String defaultValue);
}
