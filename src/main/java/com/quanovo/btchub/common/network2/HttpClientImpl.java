/*
 * Sends HTTP GET and POST requests through Apache HttpClient, building a fresh client for each
 * call. Each client gets a response interceptor that swaps a gzip-encoded body for a decompressing
 * one, which pairs with the Accept-Encoding gzip header every instance puts in the shared default
 * header map. get and post both go through sendRequest, which merges default and caller headers,
 * adds basic credentials when both username and password are given, and builds a multipart or
 * URL-encoded body. execute then runs the request with the HttpContext from setHttpContext and
 * rethrows unchecked failures as IOException. fetch and download take a separate path that hands
 * back the raw body stream and status code.
 */
package com.quanovo.btchub.common.network2;

import android.net.Uri;

import com.quanovo.btchub.api2.http.HttpTransport;
import com.quanovo.btchub.common.utils.CanceledException;
import com.quanovo.btchub.common.utils.FileUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import lombok.SneakyThrows;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntityHC4;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public class HttpClientImpl implements HttpTransport {
    private static final String TAG = HttpClientImpl.class.getSimpleName();

    /**
     * Shared by every instance; only the constructor writes to it, always with the same key, so
     * after the first construction it holds the single Accept-Encoding entry that sendRequest
     * copies into each request.
     */
    private static final Map<String, String> defaultHeaders = new HashMap<String, String>();

    private static final HostnameVerifier systemHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Passed to every execute call, including fetch; it stays null until setHttpContext is called.
     */
    private HttpContext httpContext;

    /**
     * While null, execute returns the response itself; when set, the handler consumes the response
     * and execute returns null.
     */
    private ResponseHandler<String> responseHandler = null;

    public HttpClientImpl() {
        // put replaces the existing value for the same key, so constructing many instances does
        // not grow the shared map.
        defaultHeaders.put("Accept-Encoding", "gzip");
    }

    /**
     * useSystemProperties makes the client read JVM system properties such as proxy and SSL
     * settings; each caller then adds its own credentials or interceptors before build().
     */
    private HttpClientBuilder createClientBuilder() {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        httpClientBuilder.useSystemProperties();
        httpClientBuilder.addInterceptorLast(new HttpResponseInterceptor() {
            public void process(
                    final HttpResponse response,
                    final HttpContext context) {
                HttpEntity entity = response.getEntity();
                // Responses with no body, such as 204 or HEAD replies, have no entity to decode.
                if (entity == null) {
                    return;
                }
                Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
                    // Content-Encoding may list several codings; the first element named gzip
                    // (case-insensitive) triggers the wrap, and the return keeps it from being
                    // wrapped twice. For example, "Content-Encoding: gzip" yields one element
                    // "gzip", so the body is replaced by a decompressing entity.
                    HeaderElement[] codecs = ceheader.getElements();
                    for (int i = 0; i < codecs.length; i++) {
                        if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(
                                    new GzipDecompressingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        });
        return httpClientBuilder;
    }


    @SneakyThrows
    public StreamResponse fetch(String url) {
        HttpGet get = new HttpGet(url);
        HttpClient lhc = createClientBuilder().build();
        HttpResponse response = null;
        try {
            response = lhc.execute(get, httpContext);
        } catch (UndeclaredThrowableException utEx) {
            Crashlytics.logException(utEx);
            // Turns an undeclared checked exception surfacing from execute into an IOException,
            // after logging it to Crashlytics.
            throw new IOException(utEx);
        }
        int code = response.getStatusLine().getStatusCode();
        InputStream httpStream = response.getEntity().getContent();
        return new StreamResponse(httpStream, code);
    }

    @Override
    public void download(String url, File dest) throws IOException, CanceledException {
        // Only the stream from fetch is used; its status code is not read here.
        InputStream is = fetch(url).is;
        FileUtils.writeStream(is, dest);
    }

    @Override
    public void setHttpContext(HttpContext context) {
        httpContext = context;
    }

    @Override
    public HttpResponse get(String url) {
        // With null credentials and headers, the request carries only the default headers.
        return get(url, null, null, null);
    }

    public HttpResponse get(String url, String username, String password, Map<String, String> headers) {
        // requestCode 2 selects the GET branch, where the null content type is never read.
        return sendRequest(null, url, username, password, headers, null, null, 2);
    }

    @Override
    public HttpResponse postMultipart(String url, Map<String, String> postVariables, Map<String, File> files){
        // Sends no credentials; the body is multipart only when files is non-empty, otherwise a
        // URL-encoded form.
        return post(url, null, null, null, postVariables, files);
    }

    public HttpResponse post(String url, String username, String password, Map<String, String> headers, Map<String, String> postVariables, Map<String, File> files) {
        // The form content type is forced onto the POST through the header interceptor in
        // sendRequest.
        return sendRequest("application/x-www-form-urlencoded", url, username, password, headers, postVariables, files, 1);
    }

    // requestCode 1 sends a POST, 2 sends a GET
    private HttpResponse sendRequest(String contentType, String url, String username, String password, Map<String, String> headers, Map<String, String> arguments, Map<String, File> files, int requestCode) {
        HttpClientBuilder httpClientBuilder = createClientBuilder();
        // Credentials are set only when both parts are non-null; AuthScope.ANY offers them to any
        // host, port, realm and scheme.
        if (username != null && password != null) {
            BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    AuthScope.ANY,
                    new UsernamePasswordCredentials(username, password));
            httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
        }
        // Copies the shared defaults so caller headers can override them without changing the
        // static map; a caller "Accept-Encoding: identity" replaces the gzip entry for this
        // request only.
        final Map<String, String> allHeaders = new HashMap<String, String>(defaultHeaders);
        if (headers != null && headers.size() > 0)
            allHeaders.putAll(headers);

        if (requestCode == 1) {
            // For POST this replaces any Content-Type the caller passed in headers.
            allHeaders.put("Content-Type", contentType);
        }
        // The constructor has already put Accept-Encoding, so on any instance this condition holds
        // and the interceptor is always added.
        if (allHeaders.size() > 0)
            httpClientBuilder.addInterceptorLast(new HttpRequestInterceptor() {
                @Override
                public void process(HttpRequest httpRequest, HttpContext httpContext) {
                    for (String key : allHeaders.keySet()) {
                        // Headers the request already carries win over the merged map, so no
                        // header is sent twice.
                        if (!httpRequest.containsHeader(key)) {
                            httpRequest.addHeader(key, allHeaders.get(key));
                        }
                    }
                }
            });

        HttpResponse response = null;
        if (requestCode == 1) {
            HttpPost post = new HttpPost(url);
            MultipartEntityBuilder entityBuilder = null;
            // Multipart is chosen only when files is non-empty; each map key becomes the form part
            // name for that file.
            if (files != null && files.size() > 0) {
                entityBuilder = MultipartEntityBuilder.create();
                for (String fileName : files.keySet()) {
                    entityBuilder.addPart(fileName, new FileBody(files.get(fileName)));
                }
            }
            // With a multipart body, arguments become UTF-8 text/plain parts beside the files.
            // Otherwise they form a UTF-8 URL-encoded body in the map's iteration order, e.g.
            // {a=1, b="x y"} gives "a=1&b=x+y".
            if (arguments != null && arguments.size() > 0) {
                if (entityBuilder != null) {
                    for (String argName : arguments.keySet()) {
                        entityBuilder.addPart(argName, new StringBody(arguments.get(argName), ContentType.create("text/plain", "UTF-8")));
                    }
                } else {
                    List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
                    for (String argName : arguments.keySet()) {
                        urlParameters.add(new BasicNameValuePair(argName, arguments.get(argName)));
                    }
                    post.setEntity(new UrlEncodedFormEntityHC4(urlParameters, Consts.UTF_8));
                }
            }

            // With no files and no arguments, the POST is sent without a body.
            if (entityBuilder != null) {
                post.setEntity(entityBuilder.build());
            }

            response = execute(httpClientBuilder.build(), post);
        } else if (requestCode == 2) {
            HttpGet get = new HttpGet(url);
            response = execute(httpClientBuilder.build(), get);
        }
        return response;
    }

    @SneakyThrows
    private HttpResponse execute(HttpClient client, HttpRequestBase method) {
        HttpResponse response = null;
        try {
            if (responseHandler != null) {
                client.execute(method, responseHandler, httpContext);
            } else {
                response = client.execute(method, httpContext);
            }
        } catch (UndeclaredThrowableException utEx) {
            Crashlytics.setString("method", method + "");
            Crashlytics.setString("httpContext", httpContext + "");
            Crashlytics.logException(utEx);
            throw new IOException(utEx);
        } catch (IllegalStateException isEx) {
            Crashlytics.setString("method", method + "");
            Crashlytics.setString("httpContext", httpContext + "");
            Crashlytics.logException(isEx);
            throw new IOException(isEx);
        }
        return response;
    }

}
