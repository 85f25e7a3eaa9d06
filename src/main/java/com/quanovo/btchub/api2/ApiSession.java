/*
 * Process-wide holder for the base URL, the HTTP transport and the key-value store, which API
 * classes look up through getInstance. Each value must be set before use: AuthManager reads the
 * store and FileDownloader reads the transport directly from this instance.
 */
package com.quanovo.btchub.api2;

import com.quanovo.btchub.api2.http.HttpTransport;

public class ApiSession {

    private static ApiSession instance = null;

    private String baseUrl;
    private HttpTransport transport;
    private KeyValueStore store;

    private ApiSession() {

    }

    public static ApiSession getInstance() {
        if (instance == null) {
            instance = new ApiSession();
        }
        return instance;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public void setHttpClient(HttpTransport transport) {
        this.transport = transport;
    }

    public HttpTransport getTransport() {
        return transport;
    }

    public void setKeyValueStore(KeyValueStore store) {
        this.store = store;
    }

    public KeyValueStore getStore() {
        return store;
    }
}
