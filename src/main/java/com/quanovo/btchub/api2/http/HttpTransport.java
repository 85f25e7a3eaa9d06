/*
 * Abstracts the HTTP client that the API layer uses: plain GET, multipart POST with string and
 * file parts, a settable request context, and downloading a URL into a file. FileDownloader gets
 * its implementation from ApiSession.
 */
package com.quanovo.btchub.api2.http;

import com.quanovo.btchub.common.utils.CanceledException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public interface HttpTransport {

    /**
     * Pairs a response stream with its status code; both fields are public and mutable.
     */
    public class StreamResponse {
        public InputStream is;
        public int responseCode;

        public StreamResponse(InputStream is, int responseCode) {
            this.is = is;
            this.responseCode = responseCode;
        }
    }

    HttpResponse get(String url);

    HttpResponse postMultipart(String url, Map<String, String> stringParams, Map<String, File> files);

    void setHttpContext(HttpContext context);

    void download(String url, File tempFile) throws CanceledException, IOException;

}
