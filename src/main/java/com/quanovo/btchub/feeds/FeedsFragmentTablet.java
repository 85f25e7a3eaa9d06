/*
 * Shows the feeds list, the articles list and a web reader side by side, each in its own child
 * fragment, and keeps them in step when a feed or post is chosen. The articles and web panes move
 * left and right by changing their left margins. This happens either by dragging a handle view or
 * when content is selected, and at the end of a drag each pane snaps open or hidden. Full-screen
 * mode hides everything except the web pane. The options menu shows post actions only while the
 * web pane is visible.
 */
package com.quanovo.btchub.feeds;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Post;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class FeedsFragmentTablet extends FeedsFragment
{
    public static final String TAG = FeedsFragmentTablet.class.getSimpleName();

    /**
     * Computed once when the class loads. The hidden positions are ViewUtils.dipToPx(-250), in the
     * same units as the thresholds below.
     */
    private static final int webHiddenMargin = ViewUtils.dipToPx(-250);
    private static final int articlesHiddenMargin = ViewUtils.dipToPx(-250);

    /**
     * On release, a pane whose margin is above its threshold snaps open, otherwise it hides. The
     * web pane has to travel further left (-135) than the articles pane (-90) before it hides.
     */
    private static final int articlesSnapThreshold = ViewUtils.dipToPx(-90);
    private static final int webSnapThreshold = ViewUtils.dipToPx(-135);

    /**
     * Also read once at class load, so App.getContext() must already return a context when this
     * class is first used.
     */
    private static final int openMargin = App.getContext().getResources().
            getDimensionPixelSize(R.dimen.feed_cover_size_in_layout);

    private LinearLayout feedsContainerLayout, articlesContainerLayout, webContainerLayout;
    private ViewGroup.MarginLayoutParams articlesParams, webParams;

    private View feedHandle;

    /**
     * Keeps the last raw X of the finger and moves a pane by the change since the previous event.
     */
    private View.OnTouchListener dragListener = new View.OnTouchListener() {
        private float lastRawX = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = event.getRawX();
                    return true;

                case MotionEvent.ACTION_MOVE:

                    int dx = Math.round(event.getRawX() - lastRawX);
                    lastRawX = event.getRawX();

                    // Dragging left moves the articles pane until it reaches its hidden margin,
                    // and only then the web pane. Dragging right brings the web pane back toward 0
                    // first, then the articles pane. Example: articles at 0 and a move of 40 to
                    // the left puts articles at -40 and leaves the web pane where it is.
                    if (dx < 0)
                    {
                        if (articlesParams.leftMargin > articlesHiddenMargin)
                        {
                            setArticlesMargin(dx + articlesParams.leftMargin);
                        }
                        else if (webParams.leftMargin > webHiddenMargin)
                        {
                            setWebMargin(dx + webParams.leftMargin);
                        }
                    }
                    else
                    {
                        if (webParams.leftMargin < 0)
                        {
                            setWebMargin(dx + webParams.leftMargin);
                        }
                        else if (articlesParams.leftMargin < 0)
                        {
                            setArticlesMargin(dx + articlesParams.leftMargin);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:

                    // The two panes settle independently. Example, at one pixel per unit: articles
                    // released at -40 is above -90 and snap to openMargin; released at -120 they
                    // snap to articlesHiddenMargin.
                    if (articlesParams.leftMargin > articlesSnapThreshold)
                    {
                        setArticlesMargin(openMargin);
                    }
                    else
                    {
                        setArticlesMargin(articlesHiddenMargin);
                    }

                    if (webParams.leftMargin > webSnapThreshold)
                    {
                        setWebMargin(openMargin);
                    }
                    else
                    {
                        setWebMargin(webHiddenMargin);
                    }
                    return true;
            }
            // Other actions, such as cancel, are not consumed.
            return false;
        }
    };

    /**
     * static constructor for init purpose
     */
    public static Fragment newInstance(Bundle arguments)
    {
        Fragment f = new FeedsFragmentTablet();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.frag_feeds, container, false);

        int feedId = 0;
        int postId = 0;
        Post post = null;

        // Intent extras can ask for a post or a feed. A post found in the database replaces the
        // feed extra with its own feed id. A post that is not found clears both ids, so nothing is
        // preselected.
        Bundle arguments = getActivity().getIntent().getExtras();
        if (arguments != null)
        {
            feedId = arguments.getInt("com.quanovo.android.btchub.FEED_ID");
            postId = arguments.getInt("com.quanovo.android.btchub.POST_ID");

            if (postId != 0)
            {
                post = HubDataAccess.getInstance().getPost(postId);

                if (post != null)
                {
                    feedId = post.getFeedId();
                }
                else
                {
                    feedId = 0;
                    postId = 0;
                }
            }
        }

        // Child fragments restored by the child fragment manager are kept rather than added again.
        if (getChildFragmentManager().findFragmentById(R.id.FeedsContainerFragment) == null)
        {
            // Initialise and add FeedsContainerFragment
            FeedsContainerFragment feedsFragment = new FeedsContainerFragment();
            // FeedsContainerFragment receives the feed id under "_id", which its auto-selection
            // reads on the first load.
            Bundle feedsArgs = new Bundle();
            feedsArgs.putInt("_id", feedId);
            feedsFragment.setArguments(feedsArgs);
            getChildFragmentManager().beginTransaction().add(R.id.FeedsContainerFragment,
                    feedsFragment).commit();
        }

        if (getChildFragmentManager().findFragmentById(R.id.FeedArticlesContainerFragment) == null)
        {
            // The articles fragment receives the post id under "_id", or 0 when none was
            // requested.
            FeedArticlesContainerFragment articlesFragment = new FeedArticlesContainerFragment();
            Bundle articlesArgs = new Bundle();
            articlesArgs.putInt("_id", postId);
            articlesFragment.setArguments(articlesArgs);
            getChildFragmentManager().beginTransaction().add(R.id.FeedArticlesContainerFragment,
                    articlesFragment).commit();
        }

        if (getChildFragmentManager().findFragmentById(R.id.WebContainerFragment) == null)
        {
            // The web fragment is created even when no post was found, so post may be null here.
            WebContainerFragment webFragment = WebContainerFragment.newInstance(post);
            getChildFragmentManager().beginTransaction().add(R.id.WebContainerFragment,
                    webFragment).commit();
        }

        webContainerLayout = (LinearLayout) v.findViewById(R.id.linearLayout_webContainer);
        // The web pane starts invisible; selectPost is what makes it visible.
        webContainerLayout.setVisibility(View.INVISIBLE);
        feedHandle = v.findViewById(R.id.view_feed_handle);
        articlesContainerLayout = (LinearLayout) v.findViewById(R.id.feedArticlesContainer);
        feedsContainerLayout = (LinearLayout) v.findViewById(R.id.linearLayout_feedsContainer);
        // These params are kept and changed in place by setArticlesMargin and setWebMargin.
        articlesParams = (ViewGroup.MarginLayoutParams) articlesContainerLayout.getLayoutParams();
        webParams = (ViewGroup.MarginLayoutParams) webContainerLayout.getLayoutParams();
        // Only the handle gets the drag listener at first; the web container receives it when full
        // screen is left.
        feedHandle.setOnTouchListener(dragListener);

        return v;
    }

    @Override
    void selectFeed(int feedId)
    {
        // Selecting the same feed again does nothing, except for -1, which always goes through.
        if (this.feedId != feedId || feedId == -1)
        {
            FeedArticlesContainerFragment articlesFragment = getArticlesFragment();

            this.feedId = feedId;

            Bundle data;
            if (extraArguments != null)
            {
                data = new Bundle(extraArguments);
            }
            else
            {
                data = new Bundle(1);
            }
            data.putInt("feed_id", feedId);
            // The loader restarts with a copy of extraArguments plus feed_id, so the stored extra
            // arguments are not modified.
            articlesFragment.restartArticleLoader(data);

            //Hide the web preview while the new article set is loading
            webContainerLayout.setVisibility(View.INVISIBLE);
            articlesFragment.clearArticleSelection();

            // Both panes open so the new article list can be seen.
            setArticlesMargin(openMargin);
            setWebMargin(openMargin);

            //Reload menus as webview hidden.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    void setExtraArguments(Bundle extraArguments)
    {
        this.extraArguments = extraArguments;
    }

    @Override
    void hideWebContainer()
    {
        // GONE, unlike the INVISIBLE used in selectFeed, also takes the pane out of the layout.
        webContainerLayout.setVisibility(View.GONE);

        //Reload menus as webview hidden
        getActivity().invalidateOptionsMenu();
    }

    @Override
    void selectPost(int feedId, Post post)
    {
        FeedArticlesContainerFragment articlesFragment = getArticlesFragment();
        // The post is shown only when selectArticle accepts the given id. Otherwise nothing
        // changes, and the read status is not updated either.
        if (articlesFragment.selectArticle(feedId))
        {
            super.selectPost(feedId, post);
            WebContainerFragment webFragment = getWebFragment();
            // The existing web fragment is reused and given the new post rather than being
            // replaced.
            webFragment.updatePost(post);

            setWebMargin(openMargin);

            webContainerLayout.setVisibility(View.VISIBLE);

            //load the menus as the webview is shown
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // webContainerLayout is null before onCreateView; in that case the post actions are
        // hidden.
        boolean webVisible = webContainerLayout != null && webContainerLayout.
                getVisibility() == View.VISIBLE;

        menu.findItem(R.id.menuItem_bookmark_feed).setVisible(webVisible);
        menu.findItem(R.id.menuItem_fullScreen).setVisible(webVisible);
        menu.findItem(R.id.menuItem_mail_share_feed).setVisible(webVisible);
        menu.findItem(R.id.menuItem_read_more).setVisible(webVisible);

        if (webVisible)
        {
            // Relies on post having been set by selectPost, which is the call that makes the web
            // pane visible.
            menu.findItem(R.id.menuItem_bookmark_feed).setIcon(post.getStatus().
                    equals("starred") ?
                    R.drawable.ic_action_feeds_bookmark_highlighted : R.drawable.ic_action_feeds_bookmark);

        }

        //Check feeds container visibility, not web container.
        boolean fullScreen = feedsContainerLayout != null &&
                feedsContainerLayout.getVisibility() == View.GONE;

        // Full screen is detected by the feeds pane being GONE, which is the state
        // toggleFullScreen sets.
        menu.findItem(R.id.menuItem_fullScreen).setIcon(fullScreen ?
                R.drawable.ic_action_fullscreen_close : R.drawable.ic_action_fullscreen);
        ColorTinter.getInstance().tintMenu(menu);
    }

    @Override
    void toggleFullScreen()
    {
        // Entering full screen hides the feeds and articles panes and the handle, removes dragging
        // from the web pane and opens it. Leaving restores those views and attaches the drag
        // listener to the web pane.
        if (feedsContainerLayout.getVisibility() != View.GONE)
        {
            webContainerLayout.setOnTouchListener(null);

            feedsContainerLayout.setVisibility(View.GONE);
            articlesContainerLayout.setVisibility(View.GONE);
            feedHandle.setVisibility(View.GONE);

            setWebMargin(openMargin);
        }
        else
        {
            webContainerLayout.setOnTouchListener(dragListener);

            feedsContainerLayout.setVisibility(View.VISIBLE);
            articlesContainerLayout.setVisibility(View.VISIBLE);
            feedHandle.setVisibility(View.VISIBLE);
        }

        getActivity().invalidateOptionsMenu();
    }

    private void setArticlesMargin(int marg)
    {
        articlesParams.leftMargin = marg;
        // Setting the params again makes the view lay out with the changed margin.
        articlesContainerLayout.setLayoutParams(articlesParams);
    }

    private void setWebMargin(int marg)
    {
        webParams.leftMargin = marg;
        webContainerLayout.setLayoutParams(webParams);
    }

    private FeedArticlesContainerFragment getArticlesFragment()
    {
        // Children are looked up by container id, so this returns null until the add transactions
        // from onCreateView have run.
        return ((FeedArticlesContainerFragment) getChildFragmentManager().
                findFragmentById(R.id.FeedArticlesContainerFragment));
    }

    private WebContainerFragment getWebFragment()
    {
        return ((WebContainerFragment) getChildFragmentManager().
                findFragmentById(R.id.WebContainerFragment));
    }
}
