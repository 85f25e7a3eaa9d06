/*
 * Handles actions raised by push notification interactions, matching the intent action string
 * without regard to case. A delete clears pending notifications. Pressing a grouped notification
 * opens NotificationsActivity on a back stack of its parents and then clears notifications.
 * Pressing a single one opens its story in a new task, clears notifications, and marks that
 * story's notifications clicked on a background thread; any other action does nothing.
 */
package com.quanovo.btchub.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.quanovo.btchub.App;
import com.quanovo.btchub.pushmessages.GcmIntentService;
import com.quanovo.btchub.story.StoryOpener;

public class PushNotificationsActionBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equalsIgnoreCase("action_deleted")) {
			new GcmIntentService.ClearNotificationsTask().execute();

		} else if (action.equalsIgnoreCase("action_multiple_notification_pressed")) {

			Intent resultIntent = new Intent(App.getContext(), NotificationsActivity.class);
			// NEW_TASK is set because the activities are started from the application context,
			// outside any activity.
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.getContext());
			stackBuilder.addParentStack(NotificationsActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			stackBuilder.startActivities();

			new GcmIntentService.ClearNotificationsTask().execute();

		} else if (action.equalsIgnoreCase("action_single_notification_pressed")) {
			// The _ID extra is passed on as a story id, and a missing extra gives 0, which reaches
			// both StoryOpener and setStoryClicked.
			final int id = intent.getIntExtra(PushNotification.NotificationColumns._ID, 0);
			
			new StoryOpener(id, context).openInNewTask();

			new GcmIntentService.ClearNotificationsTask().execute();

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs on a new thread so the provider update does not block onReceive, which
					// runs on the main thread.
					NotificationStore.getInstance().setStoryClicked(id, true);					
				}
			},"update push notification").start();
		}
	}

}
