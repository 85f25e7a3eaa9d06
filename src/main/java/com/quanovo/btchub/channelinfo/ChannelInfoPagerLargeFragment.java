/*
 * Five-page channel pager used for the tablet-landscape layout. createPages builds the pages,
 * passing most of them this fragment's own arguments. Tab titles start from the
 * headers_channelInfo_large array. While started, the fragment is a custom-names listener, and
 * refreshHeaders overwrites titles 0 and 3 with strings built from the configured names. Title
 * positions must therefore match page positions: 0 is the info page and 3 is the stories rating
 * page.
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
 * A pager fragment with ChannelInfoTabFrag, TopPeopleTabFrag, TopContentTabFrag, StoriesRatingTabFrag and PeopleGridFragment as pages
 *
 */
public class ChannelInfoPagerLargeFragment extends AbstractPagerFragment implements PreferenceListeners.HeaderRefreshListener {

	public static final String TAG = ChannelInfoPagerLargeFragment.class.getSimpleName();


	/**
	 * The "_id" and "name" keys are read again by the tab pages, which receive this same bundle.
	 */
	public static ChannelInfoPagerLargeFragment newInstance(int id, String name) {
		Bundle args = new Bundle();
		args.putInt("_id", id);
		args.putString("name", name);
		ChannelInfoPagerLargeFragment f = new ChannelInfoPagerLargeFragment();
		f.setArguments(args);
		return f;
	}

	@SuppressWarnings("UnusedDeclaration") // for Fragment framework
	public ChannelInfoPagerLargeFragment() {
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
		// Indices 0 and 3 refer to the info and stories rating pages in createPages; reordering
		// the pages means updating these indices too.
		tabTitles[0] = getString(R.string.entity_info, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getChannelSingular());
		tabTitles[3] = getString(R.string.entities_rating, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryPlural());

		// The titles are changed before the base refresh runs, so it works with the new values.
		super.refreshHeaders();
	}

	@Override
	protected String[] getTabTitles() {
		return getResources().getStringArray(R.array.headers_channelInfo_large);
	}

	@Override
	protected Fragment[] createPages() {
		// Five pages, and the header array needs an entry for each position.
		Fragment[] fragments = new Fragment[5];
		int entityId = getArguments().getInt("_id");

		fragments[0] = ChannelInfoTabFrag.newInstance(getArguments());
		fragments[1] = TopPeopleTabFrag.newInstance(getArguments());
		fragments[2] = TopContentTabFrag.newInstance(getArguments());
		fragments[3] = StoriesRatingTabFrag.newInstance(getArguments());
		// The people grid takes a type value and the channel id instead of the bundle; the small
		// pager uses the same call as its last page.
		fragments[4] = PeopleGridFragment.newInstanceForTypeAndValue(4, entityId);

		return fragments;
	}
}
