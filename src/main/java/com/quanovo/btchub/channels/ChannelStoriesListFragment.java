/*
 * Hosts a three-pane screen. The left pane holds a ChannelsGroupFragment in list mode and the
 * middle pane holds a StoriesGroupFragment; each is added once as a child fragment and found again
 * by its pane id after re-creation. The channel list reports selections through
 * ChannelsGroupFragment.Callbacks, and each selection is handed to the stories pane as a
 * "channels" bundle. A picked story opens outside this screen through StoryOpener. The home button
 * puts the panes back in their first arrangement and turns the drawer on again.
 */
package com.quanovo.btchub.channels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.Checkable;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.mainactivity.DrawerStateListener;
import com.quanovo.btchub.storieslist.StoriesGroupFragment;
import com.quanovo.btchub.story.StoryFragment;
import com.quanovo.btchub.story.StoryOpener;
import com.commonsware.android.anim.threepane.ThreePaneLayout;

public class ChannelStoriesListFragment extends ChannelsAbstractFragment implements ChannelsGroupFragment.Callbacks, StoryClickListener, Checkable {

	public static final String TAG = ChannelStoriesListFragment.class.getSimpleName();

	private Bundle mArgs;

	private ThreePaneLayout threePaneLayout = null;

	// Fragments
	private ChannelsGroupFragment channelsFragment = null;
	private StoriesGroupFragment storiesFragment = null;
	private StoryFragment storyFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		mArgs = getArguments();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		threePaneLayout = (ThreePaneLayout) inflater.inflate(R.layout.frag_channel_story_three, container, false);
        return threePaneLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Child fragments are restored by the child FragmentManager, so a pane is created and
        // added only when none is found; this avoids a second copy after re-creation.
        channelsFragment = (ChannelsGroupFragment) getChildFragmentManager().findFragmentById(R.id.left);
        if (channelsFragment == null) {
        	// Mode 0 makes the channel pane a list with a header row. A missing "channel_id" reads
        	// as 0, which means no channel is preselected.
        	channelsFragment = ChannelsGroupFragment.newInstance(getArguments().getInt("tab_id"), getArguments().getInt("channel_id"), 0, mArgs.getString("extra_tab_name"));
            getChildFragmentManager().beginTransaction().add(R.id.left, channelsFragment).commit();
        }

        storiesFragment = (StoriesGroupFragment) getChildFragmentManager().findFragmentById(com.quanovo.btcoffice.R.id.middle);
        if (storiesFragment == null) {
        	// Starts with an empty channel; the real one arrives through onChannelSelected once
        	// the channel list has loaded.
        	storiesFragment = StoriesGroupFragment.newChannelInstance(Channel.createEmpty(), false);
            getChildFragmentManager().beginTransaction().add(com.quanovo.btcoffice.R.id.middle, storiesFragment).commit();
        }

    }

	@Override
	public void onResume() {
		super.onResume();

		getActivity().invalidateOptionsMenu();
	}

	/**
	 * The host activity must implement DrawerStateListener, or this cast fails at runtime.
	 */
	private void setMainNavigationEnabled(boolean enabled) {							
		((DrawerStateListener) getActivity()).onDrawerEnabledChanged(enabled);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			resetPanes();
			return true;
		}
		}

		return false;
	}

	private void resetPanes() {
		threePaneLayout.lw();

		storiesFragment.setViewMode(0);
		// The story pane is only present once a story fragment has been set
		if (storyFragment != null) {
			storyFragment.setPageVisible(false);
		}
		
		getActivity().invalidateOptionsMenu();
		setMainNavigationEnabled(true);
	}

	@Override
	public void onChannelSelected(Channel channel) {
		Bundle bundle = new Bundle(1);
		// The list sends null when it has no rows or cannot read the selected row, so an empty
		// channel is put in its place and the stories pane always gets a value.
		bundle.putParcelable("channels", channel == null ? Channel.createEmpty() : channel);

		storiesFragment.saveState(bundle);
	}

	@Override
	public void onStorySelected(Story story) {

		// External story opener
		StoryOpener.launchStory(getActivity(), story);
	
	}

	@Override
	public boolean handleBackPress() {
		// Returning false leaves every back press to the caller.
		return false;
	}

	public void setFullScreen(boolean fullScreen) {
		// GONE hides the middle pane and frees its space in the layout.
		threePaneLayout.getMiddleView().setVisibility(fullScreen ? View.GONE : View.VISIBLE);
	}

}
