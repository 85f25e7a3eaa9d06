/*
 * Drives the toolbar create menu and the editors and dialogs it opens, then checks what reaches
 * the server and the local database. `choose` opens the menu and clicks one entry. `open` also
 * fills the title of the dialog that entry shows. `create` presses its create button and runs the
 * host. Most tests chain these in order. One test holds the requests in a paused executor, so they
 * finish while the screen is stopped or recreated. It restores the default executor in `finally`
 * so later tests are unaffected.
 */
package com.quanovo.btchub.create;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.database.QueryOptions;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.HubTab;
import com.quanovo.btchub.common.models.Link;
import com.quanovo.btchub.common.models.Post;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.story.ContentTestCase;
import com.quanovo.btchub.storyedit.EditStoryActivity;
import com.quanovo.btchub.storyedit.EditStoryTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import hubserver.Content;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CreateMenuTest extends ContentTestCase
{
    /** Opens the toolbar's create menu and clicks one of its entries. */
    private static void choose(MainActivity main, int entry) throws Exception
    {
        // The menu is a dialog fragment tagged `createmenu_dialog`. It is looked up by that tag
        // once it has been added.
        shadowOf(main).clickMenuItem(R.id.menuItem_create);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("createmenu_dialog") != null);
        DialogFragment menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("createmenu_dialog");
        assertTrue(menu.getDialog().findViewById(entry).isShown());
        menu.getDialog().findViewById(entry).performClick();
        // Waiting until the menu is removed keeps the next call from finding this same fragment by
        // its tag.
        waitFor(() -> !menu.isAdded());
    }

    @Test
    public void storyQuickLinkAndQuickFileFromTheMenuArePublishedToTheServer() throws Exception
    {
        signInAndSync();
        MainActivity main = main(1);
        choose(main, R.id.textView_create_story);
        // The plain story entry starts the editor without an `extra_view_mode` extra, so the
        // default -1 comes back.
        assertEquals(-1, shadowOf(main).getNextStartedActivity().getIntExtra("extra_view_mode", -1));
        choose(main, R.id.textView_create_quicklink);
        EditStoryActivity link = EditStoryTest.editor(shadowOf(main).getNextStartedActivity());
        ((EditText) link.findViewById(R.id.editText_title)).setText("Our site");
        ((EditText) link.findViewById(R.id.editText_quicklink)).setText("http://www.example.org/new");
        shadowOf(link).clickMenuItem(R.id.menuItem_publish);
        choose(main, R.id.textView_create_quickfile);
        EditStoryActivity file = EditStoryTest.editor(shadowOf(main).getNextStartedActivity());
        ((EditText) file.findViewById(R.id.editText_title)).setText("Price sheet");
        EditStoryTest.attach(file, "sheet.pdf");
        shadowOf(file).clickMenuItem(R.id.menuItem_publish);
        // Both editors publish at once, and both must finish before the server is read.
        waitFor(() -> link.isFinishing() && file.isFinishing());

        // The host is run here as `create` does, so the published stories are on the server before
        // they are read.
        host.run();
        Map<String, JsonObject> stories = new HashMap<>();
        // Stories are keyed by title. Two stories with one title would leave only the last in the
        // map.
        server.content().all(Content.STORY).forEach(story -> stories.put(story.get("title").getAsString(), story));
        JsonObject quickLink = stories.get("Our site"), quickFile = stories.get("Price sheet");
        assertEquals("quick_link http://www.example.org/new", quickLink.get("type").getAsString() + " " + quickLink.get("quicklink").getAsString());
        // The quick file story's first file on the server is the attached sheet.
        JsonObject sheet = server.content().children(Content.FILE, "story_id", Content.id(quickFile)).get(0);
        assertEquals("quick_file sheet.pdf", quickFile.get("type").getAsString() + " " + sheet.get("filename").getAsString());
        Story linked = HubDataAccess.getInstance().getStory(Content.id(quickLink));
        assertEquals("http://www.example.org/new", linked.getQuicklink());
        // A quick file story stores the server id of its file.
        assertEquals(Content.id(sheet), (int) HubDataAccess.getInstance().getStory(Content.id(quickFile)).getQuickFile());
    }

    @Test
    public void channelTabAndFeedDialogsRequireTheirFields() throws Exception
    {
        signInAndSync();
        MainActivity main = main(1);
        // The two arrays pair by index: each menu entry opens the dialog with the tag at the same
        // position.
        int[] entries = {R.id.textView_create_channel, R.id.textView_create_tab, R.id.textView_create_rssfeed};
        String[] tags = {"newChannel_dialog", "newTab_dialog", "newfeed_dialog"};
        String required = main.getString(R.string.this_field_is_required);
        for (int i = 0; i < entries.length; i++)
        {
            choose(main, entries[i]);
            String tag = tags[i];
            waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
            Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
            EditText title = (EditText) dialog.findViewById(R.id.editText_title);
            // Pressing create with an empty title must put the required error on the title field.
            dialog.findViewById(R.id.button_create).performClick();
            assertEquals(required, title.getError().toString());
            // Index 2 is the RSS feed. Once it has a title, it still needs a URL.
            if (i == 2)
            {
                title.setText("Blog");
                dialog.findViewById(R.id.button_create).performClick();
                assertEquals(required, ((EditText) dialog.findViewById(R.id.editText_url)).getError().toString());
            }
            // The dialog is dismissed so the next round opens a fresh one.
            dialog.dismiss();
        }
    }

    /** Opens a create dialog from the menu and fills its title. */
    private static Dialog open(MainActivity main, int entry, String tag, String title) throws Exception
    {
        choose(main, entry);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) dialog.findViewById(R.id.editText_title)).setText(title);
        return dialog;
    }

    /** Presses create, and waits for the request and the sync it starts. */
    private void create(Dialog dialog) throws Exception
    {
        // The host is run on the test instance, which is why this helper is not static.
        dialog.findViewById(R.id.button_create).performClick();
        host.run();
    }

    @Test
    public void createdWhileTheScreenIsStoppedOrRecreatedTheResultEndsQuietly() throws Exception
    {
        signInAndSync();
        // AsyncTasks are queued in this executor and do nothing until `runAll`. That lets each
        // request finish at a chosen point in the activity's lifecycle.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        try
        {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(mainIntent).putExtra("tab_id", 1)).setup();
            open(controller.get(), R.id.textView_create_tab, "newTab_dialog", "Projects").findViewById(R.id.button_create).performClick();
            // The tab request finishes only after the activity is stopped. Its result must not
            // reopen the dialog once the activity resumes.
            controller.pause().stop();
            requests.runAll();
            host.run();
            controller.start().resume();
            assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("newTab_dialog"));
            assertEquals("Projects", HubDataAccess.getInstance().getPersonalTabs().get(0).getName());

            open(controller.get(), R.id.textView_create_channel, "newChannel_dialog", "Plans").findViewById(R.id.button_create).performClick();
            // Recreating drops the dialog while its channel request is still queued. The result
            // then arrives for a screen that no longer shows it.
            controller.recreate();
            requests.runAll();
            host.run();
            Dialog feedDialog = open(controller.get(), R.id.textView_create_rssfeed, "newfeed_dialog", "Example blog");
            ((EditText) feedDialog.findViewById(R.id.editText_url)).setText(server.getBaseUrl() + "/files/feed.xml");
            feedDialog.findViewById(R.id.button_create).performClick();
            controller.recreate();
            requests.runAll();
            host.run();
            // Exactly one "Plans" channel and one "Example blog" feed show that neither request
            // was sent twice.
            assertEquals(1, server.content().all(Content.CHANNEL).stream().filter(channel -> channel.get("name").getAsString().equals("Plans")).count());
            assertEquals(1, server.content().all(Content.FEED).stream().filter(feed -> feed.get("title").getAsString().equals("Example blog")).count());
        }
        finally
        {
            // Clearing the override restores the default executor even if an assertion failed
            // above.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    @Test
    public void personalTabWithMyChannelAndAChannelInItShowAfterTheSync() throws Exception
    {
        signInAndSync();
        MainActivity main = main(1);
        Dialog tabDialog = open(main, R.id.textView_create_tab, "newTab_dialog", "Projects");
        // This option adds the user's own channel to the new tab. That is why "Alice's notes" is
        // listed alongside "Plans".
        tabDialog.findViewById(R.id.cheched_textView_showmychannel).performClick();
        create(tabDialog);
        assertEquals(main.getString(R.string.tab_created), ShadowToast.getTextOfLatestToast());
        // The new tab is the first personal tab.
        HubTab tab = HubDataAccess.getInstance().getPersonalTabs().get(0);
        assertEquals("Projects", tab.getName());

        create(open(main, R.id.textView_create_channel, "newChannel_dialog", "Plans"));
        assertEquals(main.getString(R.string.channel_created), ShadowToast.getTextOfLatestToast());
        StringBuilder channels = new StringBuilder();
        // Channels are listed in the order the tab query returns them. Personal ones are marked so
        // the expected string checks both name and flag.
        for (Channel channel : HubDataAccess.getInstance().getChannelsForTab(tab.getId(), new QueryOptions()))
        {
            channels.append(channel.getName()).append(channel.isPersonal() ? " (personal)|" : "|");
        }
        assertEquals("Alice's notes (personal)|Plans (personal)|", channels.toString());
    }

    @Test
    public void webTabAndRssFeedShowAfterTheSyncAndAPageIsNoFeed() throws Exception
    {
        signInAndSync();
        MainActivity main = main(1);
        Dialog tabDialog = open(main, R.id.textView_create_tab, "newTab_dialog", "Blog");
        ((RadioGroup) tabDialog.findViewById(R.id.radiogroup_tabtype)).check(R.id.radioButton_web);
        ((EditText) tabDialog.findViewById(R.id.editText_url)).setText("http://www.example.org/blog");
        create(tabDialog);
        Link link = HubDataAccess.getInstance().queryList(Link.D.URI, null, "name=?", new String[]{"Blog"}, null, Link.class).get(0);
        assertEquals("http://www.example.org/blog", link.getUrl());

        Dialog feedDialog = open(main, R.id.textView_create_rssfeed, "newfeed_dialog", "Example blog");
        ((EditText) feedDialog.findViewById(R.id.editText_url)).setText(server.getBaseUrl() + "/files/page.html");
        create(feedDialog);
        // A URL that serves a page rather than a feed shows an error dialog. The feed dialog stays
        // open, so the same one is retried below.
        assertEquals(main.getString(R.string.error_occurred) + " " + main.getString(R.string.invalid_feed_content_type), dialogMessage());
        ((EditText) feedDialog.findViewById(R.id.editText_url)).setText(server.getBaseUrl() + "/files/feed.xml");
        create(feedDialog);
        assertEquals(main.getString(R.string.rss_feed_created), ShadowToast.getTextOfLatestToast());
        // Posts are found through the feed's title and sorted by title. The first of the two
        // should be "Spring update".
        Cursor posts = main.getContentResolver().query(Post.D.URI, new String[]{"title"}, "feed_id IN (SELECT _id FROM feeds WHERE title=?)", new String[]{"Example blog"}, "title");
        assertEquals(2, posts.getCount());
        posts.moveToFirst();
        assertEquals("Spring update", posts.getString(0));
        posts.close();
    }
}
