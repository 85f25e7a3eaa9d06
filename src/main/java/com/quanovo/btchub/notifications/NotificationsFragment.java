/*
 * Shows every stored push notification, newest first, fed by a CursorLoader on the notification
 * content URI and bound through an inner CursorAdapter. Each row shows a title built from
 * PushNotification.toString, the timestamp, and a read state taken from the clicked flag. The
 * sender's profile photo is then loaded on a background thread. Tapping a row opens its story and
 * marks that story's notifications clicked off the main thread, and the menu can mark all of them
 * clicked.
 */
package com.quanovo.btchub.notifications;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.people.PeopleHelper;
import com.quanovo.btchub.story.StoryOpener;

public class NotificationsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, TintChangeListener {

	private static final String TAG = NotificationsFragment.class.getSimpleName();

	private CursorAdapter adapter;
	private TextView titleView;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		setCursor(loader, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The adapter starts with no cursor, and onLoadFinished swaps one in through setCursor.
		adapter = new NotificationsAdapter(getActivity());

		setListAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restartLoader discards any earlier loader with this id, so each activity creation
		// queries afresh.
		getLoaderManager().restartLoader(R.id.loader_notifications, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_notifications, container, false);
		titleView = (TextView) view.findViewById(R.id.textView_title);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
	}

	@Override
	public void onTintChanged() {
		ColorTinter.getInstance().tintTextAll(titleView);
		// Invalidating the options menu makes the activity rebuild it after a tint change.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The adapter's item is its cursor moved to this position, so the notification is read
		// from the tapped row.
		final Cursor c = (Cursor) getListAdapter().getItem(position);
		final PushNotification pn = new PushNotification(c);
		// Open story
		new StoryOpener(pn.getStoryId(), getActivity()).openStory();
		// The clicked flag is written on a new thread so the provider update does not run on the
		// main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				NotificationStore.getInstance().setStoryClicked(pn.getStoryId(), true);
			}
		}, "update push notification").start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menuItem_notif_all_clicked: // mark all notifs as clicked
			// This update runs on the calling thread, unlike the per-story update in
			// onListItemClick, which runs on a new thread.
			NotificationStore.getInstance().markAllClicked();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_notifications, menu);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No projection or selection is given, so the loader returns all columns of all rows,
		// newest first, with no row limit.
		return new CursorLoader(getActivity(), PushNotification.NotificationColumns.URI, null, null, null, "timestamp DESC");
	}

	public void setCursor(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		adapter.swapCursor(null);
	}

	class NotificationsAdapter extends CursorAdapter {

		public NotificationsAdapter(Context context) {
			// Starts with a null cursor, and the third argument turns on the adapter's
			// auto-requery flag.
			super(context, null, true);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			PushNotificationView view = new PushNotificationView(getActivity());
			PushNotification pn = new PushNotification(cursor);
			bindNotification(pn, view);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			PushNotification pn = new PushNotification(cursor);
			bindNotification(pn, (PushNotificationView) view);
		}

		private void bindNotification(final PushNotification pn, final PushNotificationView view) {
			// Title
			view.setTitle(formatTitle(pn));

			// Body (just hide it)
			view.setBodyVisible(false);

			// Date
			view.setDate(pn.getTimestamp() / 1000);

			// Read/Unread
			view.setRead(pn.isClicked());

			// A new token on each bind marks which notification the view currently shows. If the
			// view is rebound before a slow lookup ends, its tag no longer matches and the earlier
			// result is dropped.
			final Object bindToken = new Object();
			view.setTag(bindToken);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Activity act = getActivity();
					// Checked before the user lookup, so a detached fragment does not query the
					// database.
					if (act == null || !isAdded())
						return;
					final User user = HubDataAccess.getInstance().getUser(pn.getUserId());
					act.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Checked again on the UI thread, because the fragment may have been
							// detached or the view rebound while the lookup ran.
							if (!isAdded() || view.getTag() != bindToken)
								return;
							if (user != null && user.getProfilePhotoUrl() != null) {
								PeopleHelper.loadProfileImage(user.getProfilePhotoUrl(), act, view.getPhotoIV());
							} else {
								// A missing user or photo URL still calls loadProfileImage,
								// passing null rather than skipping the call.
								PeopleHelper.loadProfileImage(null, act, view.getPhotoIV());
							}
						}
					});
				}
			}, "get user for notification").start();
		}

		private String formatTitle(PushNotification pn) {
			// toString returns the raw message for story-promoted and an empty string when
			// formatting fails.
			return pn.toString();
		}
	}
}
