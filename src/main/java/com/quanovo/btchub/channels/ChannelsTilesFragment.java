/*
 * Hosts a stack of child fragments in one container: the channel group fragment and a per-channel
 * stories list. onActivityCreated builds the initial screen only when the container is empty, not
 * when the child manager has restored one. A nonzero channel_id argument opens that channel's
 * stories directly; otherwise the group fragment is shown. Each showFragment call replaces the
 * container and pushes a back-stack entry. handleBackPress pops only while more than one entry
 * exists, so the first screen stays.
 */
package com.quanovo.btchub.channels;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.Checkable;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.storieslist.StoriesGroupFragment;
import com.quanovo.btchub.story.StoryFragment;

public class ChannelsTilesFragment extends ChannelsAbstractFragment implements ChannelsGroupFragment.Callbacks, Checkable {

    public static final String TAG = ChannelsTilesFragment.class.getSimpleName();

    private Bundle mArgs;

    private ChannelsGroupFragment groupFragment;
    private StoryFragment storyFragment;
    private StoriesGroupFragment storiesFragment;
    private FrameLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mArgs = getArguments();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.container = (FrameLayout)inflater.inflate(R.layout.frag_channels_stream, container, false);

        return this.container;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Skips setup when the container already holds a fragment, which avoids adding a second
        // one after recreation.
        if(getChildFragmentManager().findFragmentById(R.id.channels_stream_frag_container) == null)
        {
            int tabId = mArgs.getInt("tab_id");
            int channelId = mArgs.getInt("channel_id");

            String tabName = mArgs.getString("extra_tab_name");

            groupFragment = ChannelsGroupFragment.newInstance(tabId, channelId, 1, tabName);

            if(channelId != 0)
            {
                // If the lookup returns null, onChannelSelected does nothing and the container
                // stays empty.
                onChannelSelected(HubDataAccess.getInstance().getChannel(channelId));
            }
            else
            {
                showFragment(groupFragment, ChannelsGroupFragment.TAG);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onChannelSelected(Channel channel)
    {
        if (channel != null)
        {
            storiesFragment = StoriesGroupFragment.newChannelInstance(channel, true);
            showFragment(storiesFragment, StoriesGroupFragment.TAG);
        }
    }

    /**
     * Each call replaces the container's fragment and pushes a back-stack entry named by tag. A
     * null fragment throws NullPointerException before any transaction begins.
     */
    public void showFragment(Fragment f, String tag)
    {
        if (f == null)
            throw new NullPointerException("f == null");

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.channels_stream_frag_container, f, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    @Override
    public boolean handleBackPress()
    {
        boolean popped = false;
        // Requiring more than one entry keeps the initial screen. popBackStackImmediate pops
        // synchronously, so the lookup below sees the fragment that is now showing.
        if (getChildFragmentManager().getBackStackEntryCount() > 1 && getChildFragmentManager().popBackStackImmediate())
        {
            Fragment f = getChildFragmentManager().findFragmentById(R.id.channels_stream_frag_container);

            // After going back to a stories list, storyFragment is cleared and this fragment's
            // options menu is shown again.
            if(f != null && f instanceof StoriesGroupFragment)
            {
                storyFragment = null;
                setMenuVisibility(true);
            }
            popped = true;
        }
        return popped;
    }


}
