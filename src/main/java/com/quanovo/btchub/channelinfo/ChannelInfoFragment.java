/*
 * Shows one channel's name and description from the local database, and places either the large or
 * the small pager into fragment_container depending on App.isTabletLandscape(). It also handles
 * the delete and subscribe menu actions. Both actions run as AsyncTasks that call ChannelAPI off
 * the main thread, update the local database on success, and report back on the main thread. The
 * subscribing flag and the cached channel object are state shared between those tasks and the
 * menu. Arguments written by newInstance are read in onCreate, and onCreateView relies on them;
 * the instance is retained across activity recreation, so these fields survive rotation.
 */
package com.quanovo.btchub.channelinfo;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.ChannelAPI;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.CrashReporter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.QueryUtils;

import java.util.Locale;

/**
 * This fragment controls either a {@link ChannelInfoPagerLargeFragment}or a {@link ChannelInfoPagerSmallFragment}
 * depending on the orientation and size of the device.
 */
public class ChannelInfoFragment extends Fragment implements PreferenceListeners.TintChangeListener {

	public static final String TAG = ChannelInfoFragment.class.getSimpleName();

	/**
	 * Channel id and passed name, copied from the arguments in onCreate.
	 */
	private int channelId;
	private String channelName;
	/**
	 * True from a subscribe task's onPreExecute until its result is handled; while true, the
	 * subscribe item is hidden so a second request can't start.
	 */
	private boolean subscribing;
	/**
	 * Loaded in onCreateView. onPrepareOptionsMenu and both tasks read it, so they assume the view
	 * has been created.
	 */
	private Channel channel;
	private TextView descriptionView;
	private TextView nameView;

	/**
	 * The "_id" and "name" keys here must match those read in onCreate. The fragment is retained,
	 * so a running task's later callbacks land on the same instance after rotation.
	 */
	public static ChannelInfoFragment newInstance(int id, String channelName) {
		Bundle args = new Bundle();
		args.putInt("_id", id);
		args.putString("name", channelName);
		ChannelInfoFragment f = new ChannelInfoFragment();
		f.setArguments(args);
		f.setHasOptionsMenu(true);
		f.setRetainInstance(true);
		return f;
	}

	@SuppressWarnings("UnusedDeclaration") // for the Fragment lifecycle
	public ChannelInfoFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		channelId = getArguments().getInt("_id");
		channelName = getArguments().getString("name");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
	}

	@Override
	public void onTintChanged() {
		// The menu is invalidated as well, so the subscribe item is rebuilt after a tint change.
		ColorTinter.getInstance().tintTextColor(nameView);

		//make sure subscribe button is up to date
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_channel_info, container, false);

		bindViews(v);

		// The passed name is shown first, then replaced by the stored name once the channel is
		// read by id.
		nameView.setText(channelName);

		channel = HubDataAccess.getInstance().getChannel(channelId);
		nameView.setText(channel.getName());
		descriptionView.setText(channel.getDescription());


		// Uses the activity's fragment manager. The tag check keeps an existing pager, for example
		// one restored after recreation, from being replaced.
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

		//if we need to show larger screen layout, with separate fragments for each page
		if (App.isTabletLandscape()) {

			if (fragmentManager.findFragmentByTag(ChannelInfoPagerLargeFragment.TAG) == null) {
				// This actually loads the large pages during creation
				FragmentTransaction trans = fragmentManager.beginTransaction();
				trans.replace(R.id.fragment_container, ChannelInfoPagerLargeFragment.newInstance(channelId, channelName),
						ChannelInfoPagerLargeFragment.TAG);
				trans.commit();
			}

			//if we need to show smaller screen layout, with only a single pager fragment
		} else {

			if (fragmentManager.findFragmentByTag(ChannelInfoPagerSmallFragment.TAG) == null) {

					// This actually loads the small pages during creation
					FragmentTransaction trans = fragmentManager.beginTransaction();
					trans.replace(R.id.fragment_container, ChannelInfoPagerSmallFragment.newInstance(channelId, channelName),
							ChannelInfoPagerSmallFragment.TAG);
					trans.commit();

			}
		}

		return v;
	}

	private void bindViews(View v)
	{
		nameView = ((TextView) v.findViewById(R.id.textView_channel_name));
		descriptionView = ((TextView) v.findViewById(R.id.textView_channel_description));
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onPause() {
		super.onPause();
		getActivity().setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_channel_info, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Delete is shown for a public, writable channel, or for a personal one when the
		// configuration allows deleting personal channels. A public channel that isn't writable
		// hides it.
		menu.findItem(R.id.action_delete).setVisible((channel.isPublic() && channel.isWritable()) || (channel.isPersonal() && ConfigurationBundlePreferenceContainer.getInstance().getChannel().canDeletePersonal()));
		// Subscribe is hidden while a request runs or when the configuration disallows
		// subscribing. Its title shows the opposite of the current state, so a subscribed channel
		// offers "unsubscribe".
		menu.findItem(R.id.action_subscribe).setVisible(!subscribing && ConfigurationBundlePreferenceContainer.getInstance().getChannel().canSubscribe()).setTitle((channel.isSubscribed() ? R.string.unsubscribe : R.string.subscribe));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		final int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home:
				getActivity().finish();
				break;

			case R.id.action_delete:
				if (DeviceUtils.checkInternetWithToast(getActivity())) {
					confirmDelete(channelId);
				}
				break;

			case R.id.action_subscribe:
				// Requests the opposite of the current state: if the channel is subscribed, this
				// sends an unsubscribe.
				boolean pos = !channel.isSubscribed();
				setSubscription(pos, channel.getId());
				break;

			default:
				// Any item not handled above throws, so a new entry in menu_channel_info needs its
				// own case.
				throw new IllegalArgumentException("Unhandled menu item");

		}

		return true;
	}

	private void setSubscription(boolean subscribe, int channelId)
	{
		if (DeviceUtils.checkInternetWithToast(getActivity())) {
			// The task takes strings, so the flag and id are sent as, for example, "true" and "42"
			// and parsed back in subscribeInBackground.
			new SubscribeTask().execute(String.valueOf(subscribe), String.valueOf(channelId));
		}
	}

	class SubscribeTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Set on the background thread and read in onSubscribeResult; AsyncTask runs onPostExecute
		 * after doInBackground has finished.
		 */
		boolean subscribe;

		@Override
		protected void onPreExecute()
		{
			// Invalidating the menu here hides the subscribe item before the request starts.
			subscribing = true;
			getActivity().invalidateOptionsMenu();
			getActivity().setProgressBarIndeterminateVisibility(true);
		}

		protected Boolean doInBackground(String... params)
		{
			return subscribeInBackground(params);
		}

		protected void onPostExecute(Boolean success)
		{
			onSubscribeResult(success);
		}

		protected Boolean subscribeInBackground(String... params)
		{
			subscribe = Boolean.parseBoolean(params[0]);
			int id = Integer.parseInt(params[1]);
			ApiResponse2 res;

			if (subscribe) {

				res = ChannelAPI.subscribeToChannel(id).execute();

			}
			else {

				res = ChannelAPI.unsubscribeFromChannel(id).execute();
			}


			boolean success = false;
			String tag = ServerPreferences.TAG;
			// A failure is logged with a message such as "setSubscribeToChannel(true, 42),
			// resCode(500)".
			if (res.isSuccess()) {
				success = true;
			}
			else {

				String msg = String.format(Locale.US, "setSubscribeToChannel(%b, %d), resCode(%d)", subscribe, id, res.getCode());
				CrashReporter.logError(tag, msg);

			}

			if (success) {

				// Only after server success is the local row's user_is_subscribed set to 1 or 0,
				// so the database follows the server.
				ContentValues values = new ContentValues(1);
				values.put("user_is_subscribed", QueryUtils.toInt(subscribe));
				HubDataAccess.getInstance().updateById(Channel.Columns.URI, values, id);
			}

			return success;

		}

		protected void onSubscribeResult(Boolean success)
		{
			// The flag clears on both outcomes. The cached channel changes only on success,
			// matching the database row.
			subscribing = false;
			if (success) {
				channel.setUserIsSubscribed(subscribe);
			}
			// Dialogs and toasts are shown only while resumed; otherwise only the state above is
			// updated.
			if (isResumed()) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				if (success) {
					// This tells observers of user data to reload. The in-memory channel already
					// matches the database, so the menu title flips.
					getActivity().getContentResolver().notifyChange(User.UserContract.URI, null);
					String name = channel.getName();
					DeviceUtils.showToast(getActivity(), (subscribe ? getActivity().getString(R.string.subscribed_to_entity, name) : getActivity().getString(R.string.unsubscribed_from_entity, name)));
				}
				else {

					AlertDialogs.activityMessageDialog(getActivity(), getString(R.string.something_wrong_please_try_again), null).show();
				}

				getActivity().invalidateOptionsMenu();
			}
		}
	}

	public void confirmDelete(final int channelId) {
		// Deletion runs only after the user confirms. Connectivity is checked again at that point
		// because it may have changed while the dialog was open.
		final Runnable deleteAction = new Runnable() {
			@Override
			public void run() {

				if (DeviceUtils.checkInternetWithToast(getActivity())) {
					new DeleteTask().execute(channelId);
				}

			}
		};

		AlertDialogs.messageDialog(getActivity(), getString(R.string.are_you_sure_you_want_to_delete_this_entity, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getChannelSingular()), deleteAction).show();
	}

	class DeleteTask extends AsyncTask<Integer, Void, ApiResponse2>
	{
		/**
		 * Shadows the outer channelId and is filled from the task's parameters.
		 */
		private Integer channelId;

		@Override
		protected void onPreExecute()
		{
			getActivity().setProgressBarIndeterminateVisibility(true);
		}

		protected ApiResponse2 doInBackground(Integer... params)
		{
			return deleteInBackground(params);
		}

		protected void onPostExecute(ApiResponse2 result)
		{
			onDeleteResult(result);
		}

		protected ApiResponse2 deleteInBackground(Integer... params)
		{
			channelId = params[0];
			ApiResponse2 res = ChannelAPI.deleteChannel(channelId).execute();

			// The local row is removed only when the server reports success.
			if (res.isSuccess()) {

				HubDataAccess.getInstance().deleteChannel(channelId);
			}

			return res;

		}

		protected void onDeleteResult(ApiResponse2 res)
		{
			// Results are shown when resumed, or on success if still attached. A successful delete
			// therefore finishes the activity even when it is paused, while a failure that arrives
			// when not resumed shows nothing.
			if (isResumed() || (res.isSuccess() && getActivity() != null)) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				if (res.isSuccess()) {
					getActivity().finish();
				}
				else
				{
					ApiErrorHandler.showError(getActivity(), res);
				}
			}
		}

	}
}
