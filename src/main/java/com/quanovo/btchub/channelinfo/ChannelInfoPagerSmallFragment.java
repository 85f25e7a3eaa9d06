/*
 * Eight-page channel pager used when the device isn't a tablet in landscape. createPages builds
 * the pages from this fragment's arguments, or from the channel id plus a type value for the
 * people grids. Tab titles come from headers_channelInfo. While started, the fragment is a
 * custom-names listener, and refreshHeaders overwrites titles 0 and 3 with strings built from the
 * configured channel and story names. Title positions must match page positions: 0 is the info
 * page and 3 is the popular stories list.
 */
package com.quanovo.btchub.channelinfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners;
import com.quanovo.btchub.common.views.AbstractPagerFragment;
import com.quanovo.btchub.people.PeopleGridFragment;

/**
 * A pager fragment with ChannelInfoTabFrag, PeopleGridFragments, PopStoriesListFrag, PopFilesListFrag,
 * two RateStoriesStoriesListFrags, and PeopleGridFragment as pages
 *
 */
public class ChannelInfoPagerSmallFragment extends AbstractPagerFragment implements PreferenceListeners.HeaderRefreshListener {

	public static final String TAG = ChannelInfoPagerSmallFragment.class.getSimpleName();

	/**
	 * The bundle is later handed unchanged to the tab pages, which read the same "_id" and "name"
	 * keys.
	 */
	public static ChannelInfoPagerSmallFragment newInstance(int id, String name) {
		Bundle args = new Bundle();
		args.putInt("_id", id);
		args.putString("name", name);
		ChannelInfoPagerSmallFragment f = new ChannelInfoPagerSmallFragment();
		f.setArguments(args);
		return f;
	}

	@SuppressWarnings("UnusedDeclaration") // for Fragment framework
	public ChannelInfoPagerSmallFragment() {
		super();
	}

	@Override
	public void onStart() {
		super.onStart();
		ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);
	}

	@Override
	public void refreshHeaders() {
		// Index 0 is the info page and index 3 is PopStoriesListFrag in createPages; the two must
		// move together.
		tabTitles[0] = getString(R.string.entity_info, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getChannelSingular());
		tabTitles[3] = getString(R.string.popular_entities, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryPlural());

		// Runs after the title array is updated, so the base class sees the new titles.
		super.refreshHeaders();
	}

	@Override
	protected String[] getTabTitles() {
		return getResources().getStringArray(R.array.headers_channelInfo);
	}

	@Override
	protected Fragment[] createPages() {
		// Eight pages; headers_channelInfo needs one title per position, in this order.
		Fragment[] fragments = new Fragment[8];
		int entityId = getArguments().getInt("_id");

		fragments[0] = ChannelInfoTabFrag.newInstance(getArguments());
		// Two people grids for the same channel, distinguished only by the type values 7 and 8.
		fragments[1] = PeopleGridFragment.newInstanceForTypeAndValue(7, entityId);
		fragments[2] = PeopleGridFragment.newInstanceForTypeAndValue(8, entityId);
		fragments[3] = PopStoriesListFrag.newInstance(getArguments());
		fragments[4] = PopFilesListFrag.newInstance(getArguments());
		// The same list class appears twice, built with true and false, giving two separate pages.
		fragments[5] = RateStoriesStoriesListFrag.newInstance(getArguments(), true);
		fragments[6] =	RateStoriesStoriesListFrag.newInstance(getArguments(), false);
		// The same call appears as the last page of the large pager.
		fragments[7] = PeopleGridFragment.newInstanceForTypeAndValue(4, entityId);

		return fragments;
	}
}
