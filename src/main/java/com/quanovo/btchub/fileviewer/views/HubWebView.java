/*
 * Hosts a WebView that loads documents and filters every navigation and resource request before it
 * runs. Navigation checks come in a fixed order: the browser restriction list first, then external
 * scheme handlers, then the JavaScript bridge, and last the choice between loading inline and
 * handing the link to another activity. HTTP authentication prompts a login dialog, and the
 * credentials entered go both to the page request and to the download listener. The field mUrl
 * holds the URL last passed to loadUrl and is given to the bridge as page context. The
 * javascriptEnabled flag controls both the WebView setting and whether bridge URLs are handled.
 */
package com.quanovo.btchub.fileviewer.views;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.authentication.LoginDialog;
import com.quanovo.btchub.common.files.DownloadStartListener;
import com.quanovo.btchub.common.models.BrowserRestrictionList;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.fileviewer.SchemeProcessor;
import com.quanovo.btchub.fileviewer.WebInterface;
import com.quanovo.btchub.jsbridge.WebViewBridge;
import com.quanovo.btchub.presentation.CastPresentationController;
import com.crashlytics.android.Crashlytics;

public class HubWebView extends WebView {
    private final DownloadStartListener downloadListener;
    private final boolean openExternalSchemes;
    private final boolean trustedSource;
    private final WebViewBridge jsBridge;

    private String mUrl;

    private boolean javascriptEnabled;

    private final CastPresentationController host;

    public HubWebView(final String url, boolean trustedSource, boolean openExternalSchemes, CastPresentationController host, final Context context) {
        super(context);

        this.mUrl = url;
        this.trustedSource = trustedSource;
        // A trusted source always gets JavaScript; otherwise the user preference decides.
        this.javascriptEnabled = GeneralPreferences.isJavascriptEnabled() || this.trustedSource;
        this.openExternalSchemes = openExternalSchemes;
        this.host = host;


        jsBridge = new WebViewBridge(this, host);
        downloadListener = new DownloadStartListener(context);
        // The download listener later receives credentials from the HTTP auth dialog, so downloads
        // from an authenticated host can reuse them.
        setDownloadListener(downloadListener);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long click (returning true) stops the WebView from starting text
                // selection when copying is not allowed. Returning false keeps the normal
                // selection behaviour.
                if(!ConfigurationBundlePreferenceContainer.getInstance().hasCopyFileViewer()) {
                    DeviceUtils.showToast(context, context.getString(R.string.cannot_be_copied_content_is_protected));
                    return true;          //Disables Text Selection
                }else{
                    return false;
                }
            }
        });

        applySettings();


    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    private void applySettings() {
        // The setting exists only from API 16. Turning it off stops pages loaded from file URLs
        // from reading content of any other origin.
        if (Build.VERSION.SDK_INT >= 16)
            getSettings().setAllowUniversalAccessFromFileURLs(false);

        // Overview mode combined with a wide viewport fits the page to the view width. The next
        // lines allow pinch zoom but hide the on-screen zoom buttons.
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setSupportZoom(true);
        // This goes through setJavascriptEnabled so that the field and both JavaScript settings
        // start in agreement.
        setJavascriptEnabled(javascriptEnabled);
        getSettings().setAllowFileAccess(true); // Enable access to local files.
        getSettings().setDomStorageEnabled(true);
        // Geolocation is enabled if either the fine or the coarse location permission is granted.
        // The check runs only once, at construction.
        getSettings().setGeolocationEnabled(
                ContextCompat.checkSelfPermission(getContext(), permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getContext(), permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // Page scripts reach this object as window.WebInterface, and only while JavaScript is
        // enabled.
        addJavascriptInterface(new WebInterface(this), "WebInterface");
        setWebViewClient(new WebViewClient() {

            // Returning true keeps the WebView from loading the URL itself. Because the
            // restriction check comes first, a restricted URL never reaches the scheme handler or
            // the bridge.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                //a restricted url shows the restriction dialogue instead of being processed.
                if (BrowserRestrictionList.BrowserRestrictionListUtility.showIfRestricted(url, getContext())) {
                    return true;
                } else if (openExternalSchemes && SchemeProcessor.open(getContext(), url)) {
                    return true;

                } else if (ConfigurationBundlePreferenceContainer.getInstance().isJavascriptBridgeEnabled() && javascriptEnabled && jsBridge.isBridgeUrl(url)) {
                    // The field mUrl, which is the page that was loaded, is passed here, not the
                    // local variable declared below.
                    jsBridge.handleRequest(url, mUrl);
                    return true;

                } else {
                    boolean result = true;
                    Uri uri = Uri.parse(url);
                    // This local mUrl shadows the field and holds only the host. Prefixing ""
                    // turns a null host into the text "null", so contains() cannot throw.
                    String mUrl = "" + uri.getHost();

                    //paloaltonetworks links are handed to an external app
                    if (mUrl.contains("paloaltonetworks")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        getContext().startActivity(intent);
                    } else {
                        boolean shouldOpenInNewActivity;
                        String baseURL = view.getOriginalUrl();
                        if (url.startsWith("file")) {
                            shouldOpenInNewActivity = !url.startsWith(baseURL.substring(0, baseURL.lastIndexOf('/')));
                        } else {
                            // A non-file URL goes external when it has a scheme other than http or
                            // https, such as mailto:x or tel:1. URLs starting with http load in
                            // place.
                            shouldOpenInNewActivity = !url.startsWith("http") && url.contains(":");
                        }

                        if (shouldOpenInNewActivity) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Crashlytics.getInstance().core.logException(e);
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    }

                    return result;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Bridge URLs are also caught at the resource level, for requests that never pass
                // through shouldOverrideUrlLoading. The default response is still returned, so the
                // request itself goes ahead.
                if (ConfigurationBundlePreferenceContainer.getInstance().isJavascriptBridgeEnabled() && javascriptEnabled && jsBridge.isBridgeUrl(url))
                    jsBridge.handleRequest(url, mUrl);

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, String host, String realm) {
                Context context = getContext();
                // The dialog is shown only when a context exists and the view is attached. Before
                // API 19 there is no isAttachedToWindow, so attachment is assumed. Otherwise the
                // request is cancelled at once so it does not stay pending.
                if (context != null && (Build.VERSION.SDK_INT < 19 || isAttachedToWindow())) {
                    final LoginDialog loginDialog = new LoginDialog(context);
                    loginDialog.setRememberEnabled(true);
                    loginDialog.setHost(host, true);
                    loginDialog.setConfirmAction(new Runnable() {
                        @Override
                        public void run() {
                            String username = loginDialog.getUsername();
                            String password = loginDialog.getPassword();

                            // The credentials are stored with the host before proceeding, so a
                            // download triggered from that host can authenticate.
                            if (downloadListener != null)
                                downloadListener.setCredentials(username, password, host);

                            handler.proceed(username, password);
                        }
                    });
                    loginDialog.setCancelAction(new Runnable() {
                        @Override
                        public void run() {
                            handler.cancel();
                        }
                    });
                    loginDialog.show();
                } else {
                    handler.cancel();
                }
            }
        });
    }

    //-- Public Override Methods --------------------------------------------------------------------------------------------------------------------------//

    @Override
    public void loadUrl(String url) {
        //restricted urls are only loaded for trusted sources.
        if (trustedSource || !BrowserRestrictionList.BrowserRestrictionListUtility.showIfRestricted(url, getContext())) {
            mUrl = url;
            super.loadUrl(url);
        }
    }

    @Override
    public void stopLoading() {
        super.stopLoading();
        // Pending bridge work is stopped together with the page load.
        jsBridge.stopLoading();
    }

    @Override
    public void destroy() {
        // JavaScript is disabled and both clients are detached before super.destroy(), so no
        // callbacks reach this object during teardown. clearCache(true) also removes disk files.
        getSettings().setJavaScriptEnabled(false);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        setWebChromeClient(null);
        setWebViewClient(null);
        removeAllViews();
        destroyDrawingCache();
        clearCache(true);
        clearHistory();
        super.destroy();
    }

    /**
     * Window opening by script follows the same flag, and the flag also decides whether the client
     * handles bridge URLs.
     */
    public void setJavascriptEnabled(boolean javascriptEnabled) {
        this.javascriptEnabled = javascriptEnabled;
        getSettings().setJavaScriptEnabled(this.javascriptEnabled);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(this.javascriptEnabled);
    }

    public boolean isJavascriptEnabled() {
        return javascriptEnabled;
    }

    public boolean isTrustedSource() {
        return trustedSource;
    }

    @Override
    public String getUrl() {
        // This returns the URL last passed to loadUrl, which can differ from the page shown after
        // inline link navigation.
        return mUrl;
    }

    public WebViewBridge getJSBridgeController() {
        return jsBridge;
    }
}
