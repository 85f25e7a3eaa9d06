/*
 * Covers push notifications end to end: a broadcast with the receive action and type, story and
 * user extras is delivered, then the test checks the notification store, the tray notification
 * with id push_notification_id, the server sync time in preferences, and the NotificationsActivity
 * list. push builds the message, receive delivers it and runs the queued work, and tray reads the
 * tray notification's extras. Each test signs in first; later assertions rely on the state left by
 * the receive calls.
 */
package com.quanovo.btchub.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.story.StoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import hubserver.Content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationsTest extends HubTestCase
{
    @Test
    public void pushIsStoredShownStartsASyncAndOpensItsStoryFromNotificationsActivity() throws Exception
    {
        signInAndSync();
        // The sync time is saved before the push, so a later value greater than this one shows the
        // push started a sync.
        double synced = BasePreferences.getInstance().getDouble("server_time_auth", 0);
        receive(push("story-commented", 100, "Welcome"));

        // The stored entry and the tray text are both built from the user's name and the story
        // title.
        assertEquals("Carol Cole commented on Welcome", NotificationStore.getInstance().loadNotifications(-1, 0).get(0).toString());
        assertEquals("Carol Cole commented on Welcome", tray(Notification.EXTRA_TEXT));
        assertTrue(BasePreferences.getInstance().getDouble("server_time_auth", 0) > synced);

        // Opening the screen removes the tray notification, and the store's (-1, 0) query then
        // returns nothing. The (-1, -1) query at the end still finds the entry.
        final Activity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        final ListView list = ((ListFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_notifications)).getListView();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertNull(shadowOf(notificationManager()).getNotification(R.id.push_notification_id));
        assertEquals(0, NotificationStore.getInstance().loadNotifications(-1, 0).size());

        // Clicking the row starts StoryActivity for the story id from the push and marks the
        // stored entry as clicked.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent story = shadowOf(app()).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(100, story.getIntExtra("_id", 0));
        waitFor(() -> NotificationStore.getInstance().loadNotifications(-1, -1).get(0).isClicked());
    }

    @Test
    public void severalPushesGiveASummaryAndUnknownTypesAreDropped() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        receive(push("story-commented", 100, "Welcome"));
        receive(push("story-created", 101, "Product launch"));
        // The type "story-exploded" is not known, so only the first two pushes are stored.
        receive(push("story-exploded", 101, "Product launch"));

        assertEquals(2, NotificationStore.getInstance().loadNotifications(-1, -1).size());
        // With two entries, the tray shows the n_notifications title filled with the count instead
        // of a single message.
        assertEquals(String.format(app().getString(R.string.n_notifications), 2), tray(Notification.EXTRA_TITLE));

        // Swiped away: all are marked shown.
        shadowOf(notificationManager()).getNotification(R.id.push_notification_id).deleteIntent.send();
        // Runs the work the delete intent queued before the store is checked.
        host.run();
        assertTrue(NotificationStore.getInstance().loadNotifications(-1, 0).isEmpty());
    }


    @Test
    public void aVoiceReplyToAStoryNotificationAddsOneComment() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        receive(push("story-commented", 100, "Welcome"));
        // The comment count before the reply, so the test can check that exactly one comment is
        // added.
        int comments = server.content().children(Content.COMMENT, "story_id", 100).size();
        Notification.Action reply = null;
        // Keeps the first action of the last notification that has actions; notifications without
        // actions leave reply unchanged.
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications())
        {
            reply = notification.actions != null ? notification.actions[0] : reply;
        }
        assertEquals(app().getString(R.string.add_voice_comment), reply.title.toString());

        Intent spoken = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("extra_voice_reply", "On my way");
        // The spoken text is attached as RemoteInput results under "extra_voice_reply", as the
        // system does for a voice reply.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), spoken, results);
        // The reply intent is sent with the results as fill-in, then the queued work is run.
        reply.actionIntent.send(app(), 0, spoken);
        host.run();
        List<JsonObject> now = server.content().children(Content.COMMENT, "story_id", 100);
        assertEquals(comments + 1, now.size());
        // The new comment is the last child, at index comments.
        assertEquals("On my way", now.get(comments).get("comment").getAsString());
    }

    private static Intent push(String type, int storyId, String title)
    {
        // The story and user extras are JSON strings; the title is inserted as given.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", type)
                .putExtra("story", "{\"perm_id\":" + storyId + ",\"title\":\"" + title + "\"}")
                .putExtra("user", "{\"id\":3,\"name\":\"Carol Cole\"}");
    }

    /** Delivers the message as the system does, and runs what it starts. */
    private void receive(Intent message) throws Exception
    {
        app().sendBroadcast(message);
        host.run();
    }

    private static NotificationManager notificationManager()
    {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A text of the group's notification in the tray. */
    private static String tray(String key)
    {
        // String.valueOf turns a missing extra into "null" instead of throwing.
        return String.valueOf(shadowOf(notificationManager()).getNotification(R.id.push_notification_id).extras.getCharSequence(key));
    }
}
