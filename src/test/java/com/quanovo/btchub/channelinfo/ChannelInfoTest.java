/*
 * Drives the channel info screen against the test server and checks that its menu actions reach
 * both the server content and the local database. The `info` helper opens the screen for one
 * channel id. Each test signs in and syncs first. It then acts through the menu and waits for the
 * outcome. Server content is checked right after the action, and the local channel after a sync or
 * once the screen finishes.
 */
package com.quanovo.btchub.channelinfo;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.story.ContentTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hubserver.Content;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ChannelInfoTest extends ContentTestCase
{
    /**
     * Builds the screen for one channel id, passed as the `_id` extra, and runs it through setup
     * so its views exist when it returns.
     */
    private static ChannelInfoActivity info(int channelId)
    {
        Intent intent = new Intent(App.getContext(), ChannelInfoActivity.class).putExtra("_id", channelId);
        return Robolectric.buildActivity(ChannelInfoActivity.class, intent).setup().get();
    }

    @Test
    public void subscribersComeFromTheServerAndUnsubscribingReachesIt() throws Exception
    {
        signInAndSync();
        ChannelInfoActivity activity = info(10);
        // The adapter can appear after the pager itself, so both must be present before a page can
        // be chosen.
        waitFor(() -> activity.findViewById(R.id.viewPager) != null && ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter() != null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(7);
        waitFor(() -> shown(pager).contains("Alice Archer|"));

        // Channel 10 starts out subscribed, so this menu item unsubscribes. The toast naming
        // "General" is what signals that the request has finished.
        shadowOf(activity).clickMenuItem(R.id.action_subscribe);
        waitFor(() -> activity.getString(R.string.unsubscribed_from_entity, "General").equals(ShadowToast.getTextOfLatestToast()));
        // The server is checked before the sync. The local flag below only changes after `sync()`
        // pulls the new state.
        assertFalse(Content.has(server.content().get(Content.CHANNEL, 10), "_subscribers", 1));
        sync();
        assertFalse(HubDataAccess.getInstance().getChannel(10).isSubscribed());
    }

    @Test
    public void deletingAPersonalChannelDeletesItWithItsStoriesOnTheServer() throws Exception
    {
        signInAndSync();
        ChannelInfoActivity activity = info(12);
        waitFor(() -> activity.findViewById(R.id.viewPager) != null);
        // Delete asks for confirmation first; pressing the positive button of the latest dialog
        // confirms it.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertNull(server.content().get(Content.CHANNEL, 12));
        // Story 106 lives in channel 12 and must be gone from the server with it.
        assertNull(server.content().get(Content.STORY, 106));
        assertNull(HubDataAccess.getInstance().getChannel(12));
    }
}
