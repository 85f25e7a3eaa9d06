/*
 * Hosts the channel screen: it reads the channel id and an optional name from the launching
 * intent, attaches one ChannelInfoFragment under that fragment's tag, and logs an analytics event.
 * While started, it is registered with the preference container as both a tint listener and a
 * custom-names listener. On those callbacks it re-tints itself or retitles its action bar with the
 * configured singular channel name. Registration in onStart is undone in onStop, so the callbacks
 * only arrive while the activity is visible.
 */
package com.quanovo.btchub.channelinfo;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.Window;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.AnalyticsController;
import com.quanovo.btchub.screenlock.ControlActivity;
import com.google.android.gms.analytics.HitBuilders;

/**
 * An activity for viewing, deleting and subscribing to a Channel
 *
 */
public class ChannelInfoActivity extends ControlActivity implements PreferenceListeners.HeaderRefreshListener,
		                                                                   PreferenceListeners.TintChangeListener
{

	/**
	 * The hosted fragment, either found again by tag after recreation or newly created.
	 */
	private ChannelInfoFragment fragment;

	@Override
	protected void onStart()
	{
		super.onStart();
		ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
		ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
		ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView. The spinner is hidden at once
		// and stays off until a subscribe or delete task turns it on.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setProgressBarIndeterminateVisibility(false);

		setContentView(R.layout.layout_frame_container_with_toolbar);

		// -1 is the "absent" marker, so a launch without "_id" throws. The name may be null and is
		// passed on unchanged.
		final int id = getIntent().getIntExtra("_id", -1);
		String name = getIntent().getStringExtra("name"); // can be null
		if (id == -1) {
			throw new IllegalStateException("No extra");
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After recreation the fragment manager restores the fragment, so looking it up by tag
		// first keeps a second copy from being added.
		fragment = (ChannelInfoFragment) fragmentManager.findFragmentByTag(ChannelInfoFragment.TAG);
		if (fragment == null) {
			fragment = ChannelInfoFragment.newInstance(id, name);
			fragmentManager.beginTransaction().add(R.id.frame_container, fragment, ChannelInfoFragment.TAG).commit();
		}

		AnalyticsController.requireInstance()
				.getTracker()
				.send(new HitBuilders.EventBuilder().setCategory("User event")
						.setAction("Channel info opened")
						.build());

	}

	@Override
	public void onTintChanged() {
		ColorTinter.getInstance().tintActivity(this);
	}

	@Override
	public void refreshHeaders() {

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Formats entity_info with the configured singular channel name, so the title follows
			// renamed entities.
			actionBar.setTitle(getString(R.string.entity_info, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getChannelSingular()));
		}
	}

}
