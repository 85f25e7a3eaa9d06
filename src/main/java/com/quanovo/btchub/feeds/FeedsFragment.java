/*
 * Holds what the feeds screen shares across layouts: the selected feed id, extra arguments and the
 * current post. It also owns the options menu that bookmarks, shares, opens or toggles full screen
 * for that post. Subclasses supply selectFeed and may override the empty hooks. A status change is
 * applied to the Post object at once, then written to the server and the local database on a
 * background task.
 */
package com.quanovo.btchub.feeds;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.api2.apis.FeedApis;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Post;
import com.quanovo.btchub.common.utils.IntentHelper;
import com.quanovo.btchub.fileviewer.WebActivity;

/**
 * Abstract class for the Feeds tab shared functionality between tablet and smartphone
 */
public abstract class FeedsFragment extends Fragment
{
    public static final String TAG = FeedsFragment.class.getSimpleName();

    /**
     * -1 means no feed has been selected yet; FeedsContainerFragment checks for this value before
     * it auto-selects.
     */
    int feedId = -1;
    Bundle extraArguments;
    /**
     * Set by selectPost. The menu actions read it, so they rely on a post having been selected
     * first.
     */
    Post post;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    abstract void selectFeed(int id);

    int getFeedId()
    {
        return this.feedId;
    }

    void setExtraArguments(Bundle arguments) {}

    void hideWebContainer() {}

    void selectPost(int feedId, Post post)
    {
        this.post = post;
        // Opening an unread post marks it read; other statuses are left as they are.
        if ("unread".equals(post.getStatus()))
        {
            updatePostStatus(post, "read");
        }
    }

    void openReadMore()
    {
        openWebPage(this.post.getUrl());
    }

    void openWebPage(String url)
    {
        WebActivity.open(this.getActivity(), url, 5, this.post.getTitle());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_feeds, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menuItem_bookmark_feed:
                toggleBookmark();
                break;
            case R.id.menuItem_mail_share_feed:
                sharePost();
                break;
            case R.id.menuItem_fullScreen:
                toggleFullScreen();
                break;
            case R.id.menuItem_read_more:
                openReadMore();
                break;
            default:
                // Returning false lets other handlers process items this menu does not handle.
                return false;
        }
        return true;
    }

    void updatePostStatus(Post post, String status)
    {
        // The local object changes first and the menu is rebuilt, so the bookmark icon shows the
        // new status before the background write finishes.
        post.setStatus(status);
        getActivity().invalidateOptionsMenu();
        new UpdateStatusTask(post.getId(), status).execute(status);
    }

    void toggleBookmark()
    {
        // A starred post becomes read; any other status, unread included, becomes starred.
        if (post.getStatus().equals("starred"))
        {
            updatePostStatus(post, "read");
        }
        else
        {
            updatePostStatus(post, "starred");
        }
    }

    void toggleFullScreen() {}

    /**
     * On a background thread, sends the server update first, then writes the new status to the
     * Post.D.URI row with the same id.
     */
    private class UpdateStatusTask extends AsyncTask<String, Void, Void>
    {
        private int postId;
        private String status;

        public UpdateStatusTask(int postId, String status)
        {
            super();
            this.postId = postId;
            this.status = status;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            return updateStatus(params);
        }

        protected Void updateStatus(String... params)
        {
            FeedApis.createFeedStatusUpdate(postId, status).execute();
            // Takes the status from the execute argument, which updatePostStatus passes as the
            // same value given to the constructor.
            final String status = params[0];
            ContentValues v = new ContentValues(3);
            v.put("status", status);
            HubDataAccess.getInstance().updateById(Post.D.URI, v, postId);

            return null;
        }
    }

    /**
     * Shares the post title as the subject and its URL as the text, through a chooser.
     */
    private void sharePost()
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, this.post.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, this.post.getUrl());

        IntentHelper.createChooserDialogForIntent(this.getActivity(), intent,
                null, 0, null).showOrStart();
    }
}
