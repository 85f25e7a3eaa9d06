/*
 * Hands out the HTTP transport used by callers: a new HttpClientImpl on each call.
 */
package com.quanovo.btchub.common.network2;

import com.quanovo.btchub.api2.http.HttpTransport;

public class HttpClientFactory {

    public static HttpTransport createClient() {
        return new HttpClientImpl();
    }
}
