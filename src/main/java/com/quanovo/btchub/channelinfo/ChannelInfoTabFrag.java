/*
 * Shows a channel's counts in a ChannelInfoView. The counts are read from HubDataAccess by the
 * "_id" in the arguments, which the pagers pass on unchanged. refreshHeaders does both the first
 * load and later reloads. It is registered as a custom-names listener while started, because the
 * view's story label uses configured names.
 */
package com.quanovo.btchub.channelinfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners;

/**
 * A fragment showing a single ChannelInfoView
 *
 */
public class ChannelInfoTabFrag extends Fragment implements PreferenceListeners.HeaderRefreshListener {

	public static final String TAG = ChannelInfoTabFrag.class.getSimpleName();

	public static ChannelInfoTabFrag newInstance (Bundle args) {
		ChannelInfoTabFrag f = new ChannelInfoTabFrag();
		f.setArguments(args);
		return f;
	}
	@SuppressWarnings("UnusedDeclaration") // for Fragment lifecycle
	public ChannelInfoTabFrag() {
		super();
	}

	/**
	 * Null until onCreateView has run, which is why refreshHeaders checks it.
	 */
	private ChannelInfoView infoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.frag_channel_info_tab, container, false);

		infoView = (ChannelInfoView)v.findViewById(R.id.channelInfoView);

		refreshHeaders();// this actually goes ahead and loads all of the necessary data
		return v;
	}

	/**
	 * This actually goes ahead and loads all of the necessary data to update the screen
	 */
	@Override
	public void refreshHeaders() {

		// Name changes can arrive before the view exists; in that case nothing is loaded here, and
		// onCreateView loads the data later.
		if (infoView != null) {
			final int [] itemCounts = HubDataAccess.getInstance().getChannelCounts(getArguments().getInt("_id"), false, true);
			// Counts are mapped by index: [1] stories, [3] files, [2] comments and [4] authors.
			// Index 0 isn't used, and the name is passed as null.
			infoView.setFields(null, itemCounts[1], itemCounts[3], itemCounts[2], itemCounts[4]);
		}
	}


}
