/*
 * Connects a WebView page to native request handlers. URLs recognised by isBridgeUrl are turned
 * into JsBridgeRequest objects and tracked in a pending list until they call removeRequest or
 * stopLoading cancels them all. Replies are injected back into the page as JavaScript through
 * runScript. The pending list is only touched while holding the bridge's own monitor.
 */
package com.quanovo.btchub.jsbridge;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.quanovo.btchub.common.json.BridgeUtils;
import com.quanovo.btchub.jsbridge.requests.JsBridgeRequest;
import com.quanovo.btchub.presentation.CastPresentationController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class WebViewBridge {
    public static final String TAG = WebViewBridge.class.getSimpleName();
    private final List<JsBridgeRequest> pendingRequests = new ArrayList<>();

    private final WebView webView;
    private final CastPresentationController presentation;
    /**
     * Top-level URL of the most recent handleRequest call, overwritten on every call.
     */
    private String originalUrl;

    public WebViewBridge(WebView webView, CastPresentationController presentation) {
        this.webView = webView;
        this.presentation = presentation;
    }

    public boolean isBridgeUrl(String originalUrl) {
        // Matches the custom scheme, or any URL whose lower-cased form ends in .pdf, so "Doc.PDF"
        // counts. Lower-casing with Locale.US keeps the test independent of the device language.
        return originalUrl != null && (originalUrl.startsWith("btcjsapi://") || (originalUrl.toLowerCase(Locale.US).endsWith(".pdf"))) ;
    }

    public void handleRequest(String originalUrl, String topLevelOriginalUrl) {
        this.originalUrl = topLevelOriginalUrl;
        try {
            JsBridgeRequest request = JsBridgeRequest.createRequest(originalUrl, this);
            synchronized (this) {
                pendingRequests.add(request);
            }
            // The request is registered before processing so stopLoading can cancel it; the lock
            // covers only the list, not the processing itself.
            request.processRequest();
        } catch (JSBridgeException e) {
            // report the rejected request to the page's debugger
            runScript(BridgeUtils.formatJsCall("BTCJSAPIDebugger", ResponseBuilder.errorResponse(e, originalUrl)));
        }
    }

    public synchronized void stopLoading() {
        Iterator<JsBridgeRequest> it = pendingRequests.iterator();
        while (it.hasNext()) {
            JsBridgeRequest next = it.next();
            next.stopLoading();
            // Removing through the iterator avoids a ConcurrentModificationException while
            // emptying the list after each request is stopped.
            it.remove();
        }
    }


    public void runScript(final String script) {
        // WebView calls must run on the main thread, so the script is posted there whatever thread
        // calls this.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // evaluateJavascript exists from KitKat on; older versions run the script by
                    // loading a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(script, null);
                    } else {
                        webView.loadUrl("javascript:" + script);
                    }
                }
            }
        });
    }

    public Context getContext(){
        return webView.getContext();
    }

    public synchronized void removeRequest(JsBridgeRequest btcJSAPICommand) {
        pendingRequests.remove(btcJSAPICommand);
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public CastPresentationController getPresentation() {
        return presentation;
    }
}
