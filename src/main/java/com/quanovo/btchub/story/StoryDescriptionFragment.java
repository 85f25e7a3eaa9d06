/*
 * Loads one story by its id on a background thread and shows its message as HTML in a WebView, or
 * the empty view when there is no message. Every link tap in the page goes through openLink, which
 * builds intents from the link, the sharing mask and the loaded story and offers them in a
 * chooser. The story field joins the two paths: it is set when loading ends, and until then link
 * taps are swallowed.
 */
package com.quanovo.btchub.story;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.dialogs.ChooserDialog;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.utils.IntentHelper;

import java.util.ArrayList;

/**
 * The story's message as HTML. Links open through the app chooser, limited by the story's
 * sharing mask; the viewer is started with request code 1 on the story screen.
 */
public class StoryDescriptionFragment extends Fragment {

    private WebView webView;
    private TextView emptyView;
    private Story story;

    public static StoryDescriptionFragment newInstance(int storyId, int sharingMask) {
        Bundle args = new Bundle();
        args.putInt("_id", storyId);
        args.putInt("sharing_mask", sharingMask);
        StoryDescriptionFragment frag = new StoryDescriptionFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_story_description, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        // Set before any HTML is loaded so each tap on a link reaches openLink rather than
        // navigating inside the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openLink(url);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new AsyncTask<Integer, Void, Story>() {
            @Override
            protected Story doInBackground(Integer... params) {
                return HubDataAccess.getInstance().getStory(params[0]);
            }

            @Override
            protected void onPostExecute(Story result) {
                story = result;
                // The fragment may have been detached while the query ran, and its views must not
                // be touched then.
                if (!isAdded()) {
                    return;
                }
                // A missing story yields a null message, so it falls into the same empty branch as
                // a blank message.
                String message = result != null ? result.getMessage() : null;
                if (StoryOpener.isEmpty(message)) {
                    webView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webView.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);
                }
            }
        }.execute(getArguments().getInt("_id"));
    }

    private boolean openLink(String url) {
        // Returning true consumes the tap, so links pressed before the story has loaded do
        // nothing.
        if (story == null) {
            return true;
        }
        ArrayList<Intent> intents = IntentHelper.buildIntentsForUrl(getActivity(), url, getArguments().getInt("sharing_mask"),
                story.getId(), story.getRevisionId(), story.getTitle(), false);
        // Returning false hands the URL back to the WebView, which then loads it itself.
        if (intents == null) {
            return false;
        }
        IntentHelper.createChooserDialog(getActivity(), intents, new ChooserDialog.IntentStarter() {
            @Override
            public void onStart(Intent intent, int requestCode) {
                // Starting from the parent fragment, when there is one, sends the result to that
                // fragment's onActivityResult instead of this one's.
                Fragment host = getParentFragment() != null ? getParentFragment() : StoryDescriptionFragment.this;
                host.startActivityForResult(intent, requestCode);
            }
        }, 1, null).showOrStartWithResult();
        return true;
    }
}
