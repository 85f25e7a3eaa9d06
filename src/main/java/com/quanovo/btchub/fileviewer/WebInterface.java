package com.quanovo.btchub.fileviewer;

import android.webkit.JavascriptInterface;

import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.fileviewer.views.HubWebView;

/**
 * The object pages reach as "WebInterface": it takes a bridge request ("btcjsapi://...") straight
 * from script, under the same rules as a bridge link the page loads.
 */
public class WebInterface {
    private final HubWebView webView;

    public WebInterface(HubWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void sendRequest(final String url) {
        // Script calls arrive on the JavaScript bridge thread, and the WebView is used only on its own.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (ConfigurationBundlePreferenceContainer.getInstance().isJavascriptBridgeEnabled() && webView.isJavascriptEnabled()
                        && webView.getJSBridgeController().isBridgeUrl(url)) {
                    webView.getJSBridgeController().handleRequest(url, webView.getUrl());
                }
            }
        });
    }
}
