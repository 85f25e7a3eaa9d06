/*
 * Handles incoming GCM intents on the service's worker thread: when the stored database encryption
 * version is 1 and the intent is a regular message, its extras are parsed into a PushNotification,
 * stored, and, if background sync is on, a sync is started and notifications are posted. Posting
 * builds a single or summary notification from everything the store loads and shows it under one
 * fixed id. It then posts a second, per-message notification with a voice-reply action under an
 * incrementing static id. All notifications share one group key and a delete intent, and the wake
 * lock is released at the end of every call.
 */
package com.quanovo.btchub.pushmessages;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.homescreenwidgets.SpeechTextReceiver;
import com.quanovo.btchub.notifications.NotificationStore;
import com.quanovo.btchub.notifications.PushNotification;
import com.quanovo.btchub.notifications.PushNotificationsActionBroadcastReceiver;
import com.quanovo.btchub.sync.SyncManager;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
    public static final  String TAG                = GcmIntentService.class.getSimpleName();
    /**
     * Static counter shared by all instances of this service within the process; it supplies both
     * the per-message notification id and the voice-reply PendingIntent request code, starts again
     * at 1300 after a process restart, and is advanced after each post.
     */
    private static       int    notificationId     = 1300;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other encryption version skips all parsing and display but still falls through to
        // releasing the wake lock.
        if(BasePreferences.getInstance().getDbEncVersion() == 1) {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm         = GoogleCloudMessaging.getInstance(this);
            // Only MESSAGE_TYPE_MESSAGE leads to handling; send-error and deleted types are
            // accepted and dropped.
            String               messageType = gcm.getMessageType(intent);

            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    // Send errors are ignored
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    // Deleted-message notices are ignored
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // A null result means parsing failed; it is only logged and nothing is stored.
                    PushNotification pushNotification = JsonParser2.parsePushNotification(extras);
                    if (pushNotification == null) {
                        Log.i(TAG, "An error occured parsing the PushNotification: " + extras.toString());
                    } else if (!pushNotification.isTypeHandled()) {
                        Log.i(TAG, "Received (unsupported pushNotifications): " + extras.toString());
                        Crashlytics.logException(new IllegalArgumentException("Unsupported pushNotifications: " + extras.toString()));
                    } else {
                        handleNotification(pushNotification);
                        Log.i(TAG, "Received: " + extras.toString());
                    }
                }
            }
        }

        // Always release the wake lock held by GcmBroadcastReceiver
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Write to PushNotifications to the database.
     * Trigger a sync.
     * If background sync is enabled then write a notification to the top bar
     */
    private void handleNotification(PushNotification pushNotification) {
        // Stored before the background-sync check, so the store holds the message even when no
        // notification is posted.
        NotificationStore.getInstance().insertNotification(pushNotification);

        // With background sync off, neither a sync nor any notification is triggered for this
        // message.
        if (GeneralPreferences.isBackgroundSync()) {
            SyncManager.startServiceSync(this, false);
            showNotifications(pushNotification);
        }
    }

    /**
     * Either build a summary or simple notification and present it to the top bar
     */
    private void showNotifications(PushNotification pushNotification) {
        // build the summary or simple notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The result decides the builder: exactly one entry gets the single-message layout, while
        // any other size, including zero, gets the summary layout.
        ArrayList<PushNotification> loadedNotifications = NotificationStore.getInstance().loadNotifications(-1, 0);
        NotificationCompat.Builder notificationBuilder;
        if(loadedNotifications.size() == 1){
            notificationBuilder = buildNotificationBuilder(loadedNotifications.get(0));
        }else{
            notificationBuilder = buildSummaryBuilder(loadedNotifications);
        }
        // Applied to whichever builder was chosen; marking it as group summary makes it head the
        // "groupKeyPushNotifications" group that the per-message notification also joins.
        notificationBuilder.setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setGroupSummary(true)
                .setDefaults(Notification.DEFAULT_ALL);
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
        extender.setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.bg_wear_notification));
        notificationBuilder.extend(extender);
        // Because this fixed id is reused, each new message replaces the previous summary instead
        // of adding another one.
        notificationManager.notify(R.id.push_notification_id, notificationBuilder.build());

        // also send the single notification with reply
        notificationBuilder = buildNotificationBuilder(pushNotification)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);

        // add a voice reply ActionButton
        RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
                .setLabel(getText(R.string.add_voice_comment))
                .build();
        // The reply broadcast goes to SpeechTextReceiver and carries the story id, so the spoken
        // text, keyed as "extra_voice_reply" in the RemoteInput, can be matched to its story.
        Intent intent = new Intent(this, SpeechTextReceiver.class);
        intent.setAction("action_voice_reply");
        intent.putExtra("extra_story_id", pushNotification.getStoryId());
        // Using notificationId as the request code keeps each message's PendingIntent distinct;
        // with FLAG_UPDATE_CURRENT a shared code would overwrite the story id extra of earlier
        // notifications.
        PendingIntent replyPendingIntent =
                PendingIntent.getBroadcast(this,
                        notificationId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_hub_launcher,
                getString(R.string.add_voice_comment), replyPendingIntent)
                .addRemoteInput(remoteInput)
                .build();
        notificationBuilder.addAction(action);

        // Post-increment means the first message is posted as 1300 and the next as 1301, so
        // per-message notifications accumulate rather than replace each other.
        notificationManager.notify(notificationId++, notificationBuilder.build());
    }

    /**
     * Build the summary notification listing several push notifications
     */
    private NotificationCompat.Builder buildSummaryBuilder(ArrayList<PushNotification> loadedNotifications){
        Intent summaryPressedIntent = new Intent(App.getContext(), PushNotificationsActionBroadcastReceiver.class);
        summaryPressedIntent.setAction("action_multiple_notification_pressed");
        // Request code 0 and flags 0 mean every summary shares the same tap PendingIntent.
        PendingIntent summaryPressedPendingIntent = PendingIntent.getBroadcast(App.getContext(), 0, summaryPressedIntent, 0);
        String title = "";
        // With three entries, for example, the title is R.string.n_notifications formatted with 3;
        // an empty list falls back to the application name followed by "notifications".
        if(loadedNotifications.size() > 0){
            title = String.format(App.getContext().getString(R.string.n_notifications), loadedNotifications.size());
        }else{
            title = new String(getString(R.string.application_name) + " " + getString(R.string.notifications));
        }
        NotificationCompat.Builder notificationBuilder = ViewUtils.createNotificationBuilder()
                .setContentIntent(summaryPressedPendingIntent)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                .setContentText(getString(R.string.notifications_touch_to_go))
                .setGroup("groupKeyPushNotifications")
                .setNumber(loadedNotifications.size());
        // This InboxStyle replaces the BigTextStyle set above, because the last setStyle call
        // wins.
        NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();
        notificationStyle.setBigContentTitle(title);
        for (PushNotification notification : loadedNotifications) {
            // Each stored notification contributes one inbox line from its toString().
            notificationStyle.addLine(notification.toString());
        }
        notificationBuilder.setStyle(notificationStyle);
        attachDeleteIntent(notificationBuilder);
        return notificationBuilder;
    }

    private NotificationCompat.Builder buildNotificationBuilder(PushNotification notification){
        Intent singlePressedIntent = new Intent(App.getContext(), PushNotificationsActionBroadcastReceiver.class);
        singlePressedIntent.setAction("action_single_notification_pressed");
        singlePressedIntent.putExtra("_id", notification.getStoryId());
        // The story id serves as the request code, so taps on different stories produce separate
        // PendingIntents whose "_id" extras do not overwrite each other.
        PendingIntent summaryPressedPendingIntent = PendingIntent.getBroadcast(App.getContext(), notification.getStoryId(), singlePressedIntent, 0);

        String title = notification.getStringType();
        // A null type string becomes an empty title.
        if(title == null){
            title = "";
        }
        NotificationCompat.Builder notificationBuilder = ViewUtils.createNotificationBuilder()
                .setContentIntent(summaryPressedPendingIntent)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.toString()))
                .setGroup("groupKeyPushNotifications")
                .setContentText(notification.toString());
        attachDeleteIntent(notificationBuilder);
        return notificationBuilder;
    }

    private void attachDeleteIntent(NotificationCompat.Builder notificationBuilder){
        // Deletion
        Intent deleteIntent = new Intent(App.getContext(), PushNotificationsActionBroadcastReceiver.class);
        deleteIntent.setAction("action_deleted");
        // Request code 0 with an identical intent means every notification built here shares one
        // delete PendingIntent.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(App.getContext(), 0, deleteIntent, 0);
        notificationBuilder.setDeleteIntent(deletePendingIntent);
    }


    /**
     * Marks all stored pushNotifications as shown
     */
    public static class ClearNotificationsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the AsyncTask background thread, which keeps the store update off the
            // caller's thread.
            NotificationStore.getInstance().markAllShown();
            return null;
        }

    }

}
