/*
 * Shows one post as a title text view above a WebView that holds the post's HTML document, plus an
 * empty-state label when the post has no description. Title, description and HTML reach the
 * fragment through the arguments bundle from newInstance. They are restored in onCreate from saved
 * state or from the arguments, and can be replaced later through updatePost. Link taps inside the
 * page go to the parent FeedsFragment instead of loading in the WebView. While started, the
 * fragment is registered for tint changes, which recolor the title.
 */
package com.quanovo.btchub.feeds;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.models.Post;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.mainactivity.DrawerStateListener;

public class WebContainerFragment extends Fragment implements TintChangeListener {

    public final static String TAG= WebContainerFragment.class.getSimpleName();

    private WebView webView;

    private String mTitle;
    private String description;
    private String wrappedHtml;

    private TextView emptyView;

    private TextView titleView;

    public static WebContainerFragment newInstance(Post post)
    {
        WebContainerFragment f = new WebContainerFragment();
        Bundle args;

        // With a null post no arguments are set, so onCreate finds nothing and all three fields
        // stay null.
        if (post != null) {
            args = new Bundle(3);

            args.putString("title", post.getTitle());
            args.putString("description", post.getDescription());
            args.putString("descriptionWrappedInHtml", post.toHtmlDocument());

            f.setArguments(args);
        }
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A saved bundle, when present, replaces the arguments entirely; if it was saved without a
        // title it holds none of the keys and the fields stay null.
        if (savedInstanceState == null) savedInstanceState = getArguments();
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("title");
            description = savedInstanceState.getString("description");
            wrappedHtml=savedInstanceState.getString("descriptionWrappedInHtml");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Values are saved only when a title exists; a null title skips all three keys.
        if (mTitle != null) {
            outState.putString("title", mTitle);
            outState.putString("description", description);
            outState.putString("descriptionWrappedInHtml",wrappedHtml);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintTextAll(titleView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v  = inflater.inflate(R.layout.frag_feeds_web_container, container, false);
        titleView = (TextView) v.findViewById(R.id.textView_feed_article_title);
        webView=(WebView)v.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(false);
        // Links are not followed inside the view. Any non-empty URL is passed to the parent
        // FeedsFragment's openWebPage, and returning true cancels the WebView's own load. An empty
        // URL returns false and lets the WebView proceed.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if("".equals(url))
                {
                    return false;
                }
                else
                {
                    FeedsFragment frag=getFeedsFragment();
                    frag.openWebPage(url);
                    return true;
                }
            }
        });


        emptyView=(TextView)v.findViewById(R.id.textView_empty);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In tablet landscape nothing is loaded here and the drawer is untouched, so in that
        // layout only updatePost fills the views. Otherwise the host activity is cast to
        // DrawerStateListener without a check and the drawer is disabled.
        if(!App.isTabletLandscape()) {
            refreshContent();
            ((DrawerStateListener) getActivity()).onDrawerEnabledChanged(false);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        if(!App.isTabletLandscape()) {
            getActivity().invalidateOptionsMenu();
        }
        // Registration here is paired with removal in onStop, so tint callbacks arrive only while
        // the fragment is started.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the fragment's resume and pause to the WebView so its processing follows the
        // fragment's lifecycle.
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }


    /**
     * Replaces the shown post in place; it writes to the views at once, so it must only be called
     * after onCreateView has set them.
     */
    void updatePost(Post post) {
        mTitle = post.getTitle();
        description = post.getDescription();
        wrappedHtml=post.toHtmlDocument();
        refreshContent();
    }

    private void refreshContent() {
        titleView.setText(mTitle);
        // The description decides whether HTML is loaded, although the markup actually loaded is
        // wrappedHtml. With an empty description the WebView is not cleared, so a previously
        // loaded page remains in it while the empty label is shown.
        if (!TextUtils.isEmpty(description)) {
            webView.loadDataWithBaseURL("",wrappedHtml,"text/html","UTF-8","");
            emptyView.setVisibility(View.GONE);
        }
        else
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        // Resets the scroll so a newly shown post does not open at the previous post's scroll
        // offset.
        webView.scrollTo(0,0);
    }

    /**
     * Casts the parent without a type check and returns null when the fragment is not nested in
     * another fragment.
     */
    private FeedsFragment getFeedsFragment() {
        Fragment fragment = getParentFragment();
        if(fragment != null)
            return (FeedsFragment) fragment;
        else
            return null;
    }
}
