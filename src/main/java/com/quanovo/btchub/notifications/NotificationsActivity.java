/*
 * Screen that hosts the notification list and re-tints itself while it is started. When created,
 * it clears pending notifications and cancels the push notification shown in the status bar. Tint
 * listener registration is paired across onStart and onStop, so tint changes reach the activity
 * only between those two calls.
 */
package com.quanovo.btchub.notifications;

import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.MenuItem;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.pushmessages.GcmIntentService;
import com.quanovo.btchub.screenlock.ControlActivity;

public class NotificationsActivity extends ControlActivity implements TintChangeListener {

	//=====================================================================================================================
	// Activity lifecycle
	//=====================================================================================================================
	@Override
	protected void onStart() {
		super.onStart();
		// Added here and removed in onStop, so the shared preference container does not keep a
		// stopped activity as a listener.
		ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
	}

	@Override
	public void onTintChanged() {
		ColorTinter.getInstance().tintActivity(this);
	}

	//=====================================================================================================================
	// Misc
	//=====================================================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notifications);
		getSupportActionBar().setTitle(R.string.notifications);

		// Opening the screen runs GcmIntentService's ClearNotificationsTask and then removes the
		// notification posted under R.id.push_notification_id.
		new GcmIntentService.ClearNotificationsTask().execute();
		cancelPushNotification();
	}

	private void cancelPushNotification(){
		NotificationManagerCompat nm = NotificationManagerCompat.from(this);
		nm.cancel(R.id.push_notification_id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home item simply finishes this activity rather than building an up
		// navigation.
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
