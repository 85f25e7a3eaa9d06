/*
 * newInstanceWithIds packs the settings into arguments, and onCreate unpacks them. For a home
 * screen with no URL, onCreate fills in the index file, registers the refresh receiver and creates
 * the cast controller. onCreateView then builds the HubWebView, hooks progress and geolocation,
 * and either restores saved state or loads mUrl. onStart/onStop switch the cast controller and
 * tint listener on and off. onDestroyView tears down the web view before onDestroy unregisters the
 * receiver. mUrl is shared state read by the receiver, the cast controller, the geolocation check
 * and sharing, so it must be final by the end of onCreate.
 */
package com.quanovo.btchub.fileviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.HomeScreenPreferences;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.fileviewer.views.HubWebView;
import com.quanovo.btchub.presentation.CastPresentationController;
import com.quanovo.btchub.share.ShareIntents;

/**
 * Shows a web page, an HTML bundle or the downloaded home screen in a HubWebView, with a progress
 * bar, the watermark, a share item and the route button that presents the page on a second screen.
 * The home screen is trusted and reloads when a new bundle arrives.
 */
public class WebFragment extends Fragment implements TintChangeListener {

    public static final String TAG = WebFragment.class.getSimpleName();

    private String mUrl;
    private String mTitle;
    private int sharable;
    private boolean openExternalSchemes;
    private boolean isHomeScreen;
    private int storyId;
    private int fileId;
    private int sourceFileId;
    private HubWebView webView;
    private ProgressBar progressBar;
    private CastPresentationController castController;

    /**
     * Reloads the same mUrl rather than reading anything from the intent. The null check covers
     * broadcasts that arrive after onDestroyView has cleared webView but before onDestroy
     * unregisters the receiver.
     */
    private final BroadcastReceiver refreshHomeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (webView != null)
                webView.loadUrl(mUrl);
        }
    };

    /**
     * Passes zero for every id, so the share item takes the plain-URL path in
     * onOptionsItemSelected.
     */
    public static WebFragment newInstance(String title, String url, int sharable, boolean openExternalSchemes, boolean isHomeScreen) {
        return newInstanceWithIds(title, url, sharable, openExternalSchemes, isHomeScreen, 0, 0, 0);
    }

    public static WebFragment newInstanceWithIds(String title, String url, int sharable, boolean openExternalSchemes,
                                                 boolean isHomeScreen, int storyId, int fileId, int sourceFileId) {
        // These keys must match the ones read in onCreate exactly; a misspelt key silently falls
        // back to the default there.
        Bundle args = new Bundle();
        args.putString("argTitle", title);
        args.putString("argUrl", url);
        args.putInt("argSharable", sharable);
        args.putBoolean("argOpenExternalSchemes", openExternalSchemes);
        args.putBoolean("argIsHomeScreen", isHomeScreen);
        args.putInt("argStoryId", storyId);
        args.putInt("argFileId", fileId);
        args.putInt("argSourceFileId", sourceFileId);

        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // MainActivity may start this fragment with only "argUrl" set; the rest then read as
        // their defaults.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mUrl = args.getString("argUrl");
        mTitle = args.getString("argTitle");
        sharable = args.getInt("argSharable", 0);
        openExternalSchemes = args.getBoolean("argOpenExternalSchemes", false);
        isHomeScreen = args.getBoolean("argIsHomeScreen", false);
        storyId = args.getInt("argStoryId", 0);
        fileId = args.getInt("argFileId", 0);
        sourceFileId = args.getInt("argSourceFileId", 0);

        // A missing home-screen URL becomes the file URI of the downloaded index file, so the
        // watermark, the cast controller and the first load all use that URI.
        if (isHomeScreen) {
            if (mUrl == null)
                mUrl = Uri.fromFile(HomeScreenPreferences.getHomeScreenIndexFile()).toString();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshHomeReceiver,
                    new IntentFilter("com.quanovo.android.btchub.BROADCAST_REFRESH_HOME"));
        }

        // Created only after mUrl is settled, so the controller also gets the defaulted
        // home-screen URI.
        castController = new CastPresentationController(mUrl, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_web, container, false);
        if (mUrl != null)
            ImageProcessor.applyWatermark(view.findViewById(R.id.watermark), Uri.parse(mUrl), getActivity());

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setMax(100);

        // The web view is built in code and added at index 0 of the relative layout, so it draws
        // first and sits under the layout's other children, such as the progress bar.
        webView = new HubWebView(mUrl, isHomeScreen, openExternalSchemes, castController, getActivity());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides only at exactly 100 and reappears for any lower value, so it shows
                // again whenever a new load starts.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Only the page's own host gets the location, and the answer is not retained.
                String host = Uri.parse(mUrl).getHost();
                callback.invoke(origin, host != null && host.equalsIgnoreCase(Uri.parse(origin).getHost()), false);
            }
        });
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) view.findViewById(R.id.relativeLayout)).addView(webView, 0);

        // restoreState returns null when the bundle holds no web view state; only then is mUrl
        // loaded fresh, so after rotation the restored page and history are kept.
        if ((savedInstanceState == null || webView.restoreState(savedInstanceState) == null) && mUrl != null)
            webView.loadUrl(mUrl);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the title only when one was passed; this assumes the host activity is an
        // AppCompatActivity with a support action bar.
        if (mTitle != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void onStart() {
        super.onStart();
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
        // The cast controller is active only between onStart and onStop. Invalidating the menu
        // reruns onPrepareOptionsMenu so the route button is bound again.
        castController.setActive(true);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        // Pauses the web view before the fragment's own pause, mirroring onResume, where it
        // resumes after.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        castController.setActive(false);
        // Tint callbacks arrive only while the fragment is started, so onTintChanged can rely on
        // progressBar and the activity being present.
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null once onDestroyView has run, for example while the fragment sits on the
        // back stack, so there is no state to save then.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onDestroyView() {
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        webView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregisters under the same isHomeScreen flag that decided the registration in onCreate.
        if (isHomeScreen)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshHomeReceiver);
        super.onDestroy();
    }

    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintProgressBar(progressBar);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_web_frag, menu);
        ColorTinter.getInstance().tintMenu(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The share item is hidden whenever there is no URL, whatever the flags; with sharable 0
        // it is hidden too.
        castController.bindMenuItem(menu);
        // Bit 1 of sharable allows email and bit 2 allows sharing.
        menu.findItem(R.id.menuItem_share).setVisible(mUrl != null && (Story.isBit1Set(sharable) || Story.isBit2Set(sharable)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItem_share) {
            // A converted bundle is shared as the file it was made from; a plain page as its URL.
            if (fileId != 0) {
                // A fileId of 5 with sourceFileId 0 shares file 5; with sourceFileId 3 it shares
                // file 3 instead.
                ShareIntents.openShareActivity(getActivity(), storyId, sourceFileId != 0 ? sourceFileId : fileId, sharable);
            } else {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
                send.putExtra(Intent.EXTRA_TEXT, mUrl);
                // The chooser takes the menu item's title. The subject is null when the fragment
                // was created without a title.
                startActivity(Intent.createChooser(send, item.getTitle()));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
