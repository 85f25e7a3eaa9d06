package com.quanovo.btchub.presentation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.fileviewer.views.HubWebView;

/**
 * The presentation to show on the secondary display.
 * <p>
 * Note that this display may have different metrics from the display on which
 * the main activity is showing so we must be careful to use the presentation's
 * own {@link Context} whenever we load resources.
 * </p>
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class SecondScreenPresentation extends Presentation implements TintChangeListener{
    private static final String TAG = SecondScreenPresentation.class.getSimpleName();
    private String mUrl;
    private ProgressBar progressBar;
    private HubWebView webView;
    private View contentView;
    /**
     * Creates a {@link SecondScreenPresentation} that can serve into a content containing a single {@link
     * WebView}.
     *
     * @param launchArgs The bundle that contains the parameters needed to launch the content, must contain 'url'
     * @param display    The display on which to show the presentation.
     */
    public SecondScreenPresentation(Bundle launchArgs, Display display, Context context, boolean enforceOnDisplay) {
        // launchArgs must not be null. "url" may be missing, which leaves mUrl null.
        super(context, display);
        
        mUrl = launchArgs.getString("url");
        
        // Window flags can only change before show(), so they are set here in the constructor.
        if (enforceOnDisplay) {
            applyWindowFlags();       
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void applyWindowFlags() {
        Window window = this.getWindow();
        
        if (window == null) {
            return;
        }
        
        window.setType(WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE);

        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Initialize the presentation.
     * Here, we create the views that will be shown on the secondary display.
     */
    @SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Be sure to call the super class.
        super.onCreate(savedInstanceState);

        // Get the resources for the context of the presentation.
        Context context = getContext();

        // Inflate the layout.
        contentView = LayoutInflater.from(context).inflate(R.layout.frag_web, null, false);
        
        // Without a URL there is nothing to derive a watermark from, so it is skipped.
        if (mUrl != null) {
            ImageProcessor.applyWatermark(contentView.findViewById(R.id.watermark), Uri.parse(mUrl), context);
        }
        
        progressBar = (ProgressBar) contentView.findViewById(com.quanovo.btcoffice.R.id.progressBar);
        progressBar.setMax(100);

        // Set up the WebView.
        webView = new HubWebView(mUrl, false, false, null, context);
        // Geolocation requests are granted to the origin of the presented content
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation is granted only to the content's own origin. The final false means
                // the decision is not retained.
                callback.invoke(origin, isContentOrigin(origin), false);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                boolean isContentViewAttachedToWindow;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // isAttachedToWindow() needs API 19. On older versions the view is treated as
                    // attached.
                    isContentViewAttachedToWindow = contentView.isAttachedToWindow();
                } else {
                    isContentViewAttachedToWindow = true;
                }
                if (isContentViewAttachedToWindow) {
                    // 100 means loading is done, so the bar is hidden. Any other value shows it.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
            }
        });
        
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) contentView.findViewById(R.id.relativeLayout)).addView(webView, 0);
        // "secondscreen=true" is added as a query parameter to mUrl. Nothing is loaded without a URL.
        if (mUrl != null) {
            webView.loadUrl(Uri.parse(mUrl).buildUpon().appendQueryParameter("secondscreen", "true").build().toString());
        }
        
        setContentView(contentView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on start and removed on stop, so tint changes only reach a started
        // presentation.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    protected void onStop() {
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
        super.onStop();
    }

    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintProgressBar(progressBar);
    }

    public HubWebView getWebView() {
        return webView;
    }

    /**
     * Scheme and host compare case-insensitively. Ports must match as parsed, where -1 means none
     * was given. A null URL or origin never matches.
     */
    private boolean isContentOrigin(String origin) {
        if (mUrl == null || origin == null) {
            return false;
        }
        Uri content = Uri.parse(mUrl);
        Uri requesting = Uri.parse(origin);
        return content.getScheme() != null && content.getScheme().equalsIgnoreCase(requesting.getScheme())
                && content.getHost() != null && content.getHost().equalsIgnoreCase(requesting.getHost())
                && content.getPort() == requesting.getPort();
    }
}
