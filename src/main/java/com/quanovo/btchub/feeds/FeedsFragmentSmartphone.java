package com.quanovo.btchub.feeds;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.BackPressHandler;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Post;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.mainactivity.MainActivity;

/**
 * Shows one pane at a time in a single frame. Child fragments replace each other, and the child
 * back stack drives both back presses and the action bar's up arrow.
 */
public class FeedsFragmentSmartphone extends FeedsFragment
        implements FragmentManager.OnBackStackChangedListener, BackPressHandler
{
    public static final String TAG = FeedsFragmentSmartphone.class.getSimpleName();

    /**
     * static constructor for init purpose
     */
    public static Fragment newInstance(Bundle arguments)
    {
        Fragment f = new FeedsFragmentSmartphone();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A restored reader keeps its post; onCreateView no longer reads it from the intent.
        if (savedInstanceState != null)
        {
            post = HubDataAccess.getInstance().getPost(savedInstanceState.getInt("post_id", 0));
        }

        // Every child back stack change refreshes the up arrow through onBackStackChanged.
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (post != null)
        {
            outState.putInt("post_id", post.getId());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        updateActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.layout_frame_container, container, false);
        // On first creation, the feed list is added only when the intent did not ask for a
        // specific post or feed. Restored child fragments are kept as they are.
        if (savedInstanceState == null && !showInitialContent())
        {
            getChildFragmentManager().beginTransaction().replace(R.id.frame_container,
                    new FeedsContainerFragment(), FeedsContainerFragment.TAG).commit();
        }
        return v;
    }

    /**
     * Shows the initial fragment content requested by the activity's intent extras.
     * Returns false when no such content was shown.
     */
    private boolean showInitialContent()
    {
        // Reads the activity's intent extras, not this fragment's arguments. getInt gives 0 for an
        // absent key, so 0 means "not given".
        Bundle arguments = getActivity().getIntent().getExtras();

        if (arguments != null)
        {

            int feedId = arguments.getInt("com.quanovo.android.btchub.FEED_ID");
            int postId = arguments.getInt("com.quanovo.android.btchub.POST_ID");

            // A post id takes precedence over a feed id. An unknown post falls back to the feed
            // list.
            if (postId != 0)
            {
                Post post = HubDataAccess.getInstance().getPost(postId);

                if (post != null)
                {
                    this.post = post;
                    // This commit is not added to the back stack. A back press here therefore
                    // reaches the activity instead of returning to a feed list.
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, WebContainerFragment.newInstance(post),
                                    WebContainerFragment.TAG).commit();
                }
                else
                {
                    // fall back in case given post is not found
                    return false;
                }
            }
            else if (feedId != 0)
            {
                Bundle data = new Bundle();
                data.putInt("feed_id", feedId);
                // Records the feed so getFeedId no longer reports -1.
                this.feedId = feedId;

                getChildFragmentManager().beginTransaction().replace(R.id.frame_container,
                        FeedArticlesContainerFragment.newInstance(data),
                        FeedArticlesContainerFragment.TAG).commit();
            }
            else
            {
                // fall back
                return false;
            }
        }
        else
        {
            // fall back default
            return false;
        }
        // initial content set
        return true;
    }

    /**
     * Pops one child entry and consumes the back press. With an empty stack it returns false,
     * letting the activity handle back.
     */
    @Override
    public boolean handleBackPress()
    {
        // allow activity to perform its back pressed when there are no more backstack on fragment
        if (getChildFragmentManager().getBackStackEntryCount() > 0)
        {
            // fragment can perform its own back pressed
            getChildFragmentManager().popBackStack();
            return true;
        }
        else
        {
            // fragment no longer can do anything on back pressed
            return false;
        }
    }

    @Override
    void selectFeed(int feedId)
    {
        this.feedId = feedId;
        // show feed article fragment
        Bundle data;
        if (extraArguments != null)
        {
            // Copies the extras so adding "feed_id" leaves extraArguments unchanged.
            data = new Bundle(extraArguments);
        }
        else
        {
            data = new Bundle(1);
        }
        data.putInt("feed_id", feedId);

        showFragment(FeedArticlesContainerFragment.newInstance(data),
                FeedArticlesContainerFragment.TAG);
    }

    @Override
    void selectPost(int feedId, Post post)
    {
        super.selectPost(feedId, post);
        // show web view fragment
        showFragment(WebContainerFragment.newInstance(post), WebContainerFragment.TAG);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        Fragment f = getChildFragmentManager().findFragmentByTag(WebContainerFragment.TAG);

        // Bookmark, share and read-more items appear only while the web reader fragment is
        // visible.
        boolean readerVisible = (f != null && f.isVisible());

        menu.findItem(R.id.menuItem_bookmark_feed).setVisible(readerVisible);
        menu.findItem(R.id.menuItem_mail_share_feed).setVisible(readerVisible);
        menu.findItem(R.id.menuItem_read_more).setVisible(readerVisible);

        if (readerVisible)
        {
            // Shows the highlighted icon when the current post is "starred".
            menu.findItem(R.id.menuItem_bookmark_feed).setIcon(post.getStatus().
                    equals("starred") ?
                    R.drawable.ic_action_feeds_bookmark_highlighted : R.drawable.ic_action_feeds_bookmark);

        }

        ColorTinter.getInstance().tintMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // an attempt to process back from action bar
                handleBackPress();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackStackChanged()
    {
        // back button of action bar will be displayed as per fragment backstack
        updateActionBar();
    }

    private void showFragment(Fragment f, String tag)
    {
        // Each screen is pushed onto the child back stack, so back returns to the previous one.
        getChildFragmentManager().beginTransaction().replace(R.id.frame_container, f, tag)
                .addToBackStack(null).commit();
    }

    private void updateActionBar()
    {
        // The activity is null while detached. When attached, it must be an AppCompatActivity and
        // a MainActivity.
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if (activity != null)
        {
            // The up arrow shows only when there is a child entry to pop.
            boolean showHomeAsUp = getChildFragmentManager().getBackStackEntryCount() > 0;
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
            //handle updating the drawer icon of activity
            ((MainActivity) getActivity()).syncDrawerState();
            // Colorize the activity ui based on tint config
            ColorTinter.getInstance().tintActivity(getActivity());
        }
    }
}
