/*
 * Drives the story screen, the story opener, the phone channel-info screen and the password screen
 * under Robolectric, against the server content and local store that signInAndSync sets up. Each
 * test builds an activity from an intent that carries the ids, acts on it through views, menu
 * clicks, shadows and dialogs, then checks the JSON objects in server.content() and the rows
 * HubDataAccess returns, often after sync() or host.run(). The private helpers wrap steps that
 * several tests repeat: reading pager pages, clicking a menu item and matching its toast,
 * answering the channel picker, and typing a password. Started activities are read from the
 * shadow's queue, so each read consumes the intent it checks.
 */
package com.quanovo.btchub.story;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.authentication.AskStoryPasswordActivity;
import com.quanovo.btchub.channelinfo.ChannelInfoActivity;
import com.quanovo.btchub.channelinfo.PopFilesListFrag;
import com.quanovo.btchub.channelinfo.PopStoriesListFrag;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.database.QueryOptions;
import com.quanovo.btchub.common.dialogs.SelectChannelActivity;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.views.WriteStuffView;
import com.quanovo.btchub.fileviewer.WebActivity;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.storyedit.EditStoryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import hubserver.Content;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StoryScreenTest extends ContentTestCase
{
    /**
     * Builds, creates, starts and resumes a story screen; the revision extra is always the id plus
     * 900, so story(100) passes revision 1000, the same pairing the opener test expects in the
     * intents it sees.
     */
    public static StoryActivity story(int id) throws Exception
    {
        Intent intent = new Intent(App.getContext(), StoryActivity.class).putExtra("_id", id).putExtra("revision_id", id + 900);
        return Robolectric.buildActivity(StoryActivity.class, intent).setup().get();
    }

    /** The titles of the story screen's tabs, each followed by ','. */
    public static String tabs(StoryActivity activity)
    {
        // The pager's adapter decides how many titles are read, through getCount.
        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getCount(); i++)
        {
            // A null title is appended as the text "null", so a missing title still shows in the
            // compared string instead of being dropped.
            titles.append(tabs.getPageTitle(i)).append(',');
        }
        return titles.toString();
    }

    /** The rows of the list on a pager page, -1 until the page is there. */
    private static int rows(FragmentActivity activity, Class<? extends Fragment> page)
    {
        // fragment searches the manager and, through each added fragment, its child manager, and
        // returns the first instance of the page class.
        Fragment f = fragment(activity.getSupportFragmentManager(), page);
        // Gives -1 when the page fragment or its view does not exist yet, and also when view finds
        // no visible list, since children maps null to -1; otherwise the count is the list's
        // current child rows.
        return f == null || f.getView() == null ? -1 : children(view(f.getView(), AbsListView.class));
    }

    @Test
    public void storyTabsShowItsContentAndCloseWhenItIsDeleted() throws Exception
    {
        signInAndSync();
        StoryActivity activity = story(100);
        // The story's content arrives after setup, so the title check is given to waitFor before
        // any later view is read.
        waitFor(() -> "Welcome".equals(text(activity.findViewById(R.id.textView_title))));
        // Each title is followed by a comma, so six pages give six commas, the last one at the
        // end.
        assertEquals("Description,Files,Events,Comments,Subscribers,Tags,", tabs(activity));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // view returns the first visible WebView under the pager, which on the opening page is the
        // description.
        WebView description = view(activity.findViewById(R.id.viewPager), WebView.class);
        // The shadow keeps the last call to loadDataWithBaseURL, so this reads the HTML that the
        // description page loaded.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Welcome to the <b>hub</b>."));

        pager.setCurrentItem(3);
        // All three counts must hold in one check: one file row, one event row and two comment
        // rows.
        waitFor(() -> rows(activity, StoryFilesFragment.class) == 1 && rows(activity, StoryEventsFragment.class) == 1 && rows(activity, StoryCommentsFragment.class) == 2);
        pager.setCurrentItem(5);
        // Page 5 is Tags; its contents container holds two children once the tags are shown.
        waitFor(() -> children(activity.findViewById(R.id.contents)) == 2);

        // The screen closes when a sync removes its story.
        App.getContext().getContentResolver().delete(Story.D.URI, "_id=?", new String[]{"100"});
        // Deleting row 100 through the content resolver is enough for the open screen to finish.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.entity_deleted, "Story"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openerRoutesQuickLinkQuickFileRegularAndSyncing() throws Exception
    {
        // Story files wait until they are asked for.
        GeneralPreferences.setFileBackgroundSync(false);
        signInAndSync();
        MainActivity main = main(1);
        // Story 103 is opened from the main screen; the intent checked next is a WebActivity
        // showing its link, not a story screen.
        StoryOpener.launchStory(main, HubDataAccess.getInstance().getStory(103));
        // getNextStartedActivity removes the intent it returns, so each later call sees only what
        // the following launch started.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://www.example.org/page", link.getDataString());

        // A quick file not downloaded yet, and a regular story, open the story screen; opening marks the story read.
        for (int id : new int[]{104, 102})
        {
            StoryOpener.launchStory(main, HubDataAccess.getInstance().getStory(id));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(id, next.getIntExtra("_id", -1));
            // For story 104 the intent carries revision_id 1004; for 102 it carries 1002.
            assertEquals(id + 900, next.getIntExtra("revision_id", -1));
            // The read mark is set after the launch, so the check repeats until the stored story
            // reports it read.
            waitFor(() -> HubDataAccess.getInstance().getStory(id).hasRead());
        }

        // Marks story 100 as syncing in the local store only.
        HubDataAccess.getInstance().setBooleanById(Story.D.URI, "is_syncing", true, 100);
        StoryOpener.launchStory(main, HubDataAccess.getInstance().getStory(100));
        // Null because the opener started nothing for a syncing story; it shows the story_syncing
        // toast instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.story_syncing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelInfoShowsItsPagesOnPhone() throws Exception
    {
        // Raising file 502's read_count on the server before the sync gives the popular files list
        // an order to check below.
        server.content().get(Content.FILE, 502).addProperty("read_count", 3);
        signInAndSync();
        Intent intent = new Intent(App.getContext(), ChannelInfoActivity.class).putExtra("_id", 10).putExtra("name", "General");
        ChannelInfoActivity activity = Robolectric.buildActivity(ChannelInfoActivity.class, intent).setup().get();
        // Both the pager and its adapter are checked, since either may still be missing right
        // after setup and the cast below would fail on a null view.
        waitFor(() -> activity.findViewById(R.id.viewPager) != null && ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter() != null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals(8, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        // Both popular lists must show two rows in the same check.
        waitFor(() -> rows(activity, PopStoriesListFrag.class) == 2 && rows(activity, PopFilesListFrag.class) == 2);
        // The most read file comes first.
        assertTrue(shown(fragment(activity.getSupportFragmentManager(), PopFilesListFrag.class).getView()).startsWith("|Launch poster|"));
    }

    /** Clicks a menu item of the story screen and waits for the toast that tells it was done. */
    private static void act(StoryActivity activity, int item, String done) throws Exception
    {
        shadowOf(activity).clickMenuItem(item);
        // The menu click only starts the action; the toast marks its end, so done must match the
        // toast text exactly.
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void commentReplyAndDeletingOwnCommentReachTheServer() throws Exception
    {
        signInAndSync();
        StoryActivity activity = story(100);
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(3);
        waitFor(() -> rows(activity, StoryCommentsFragment.class) == 2);
        ViewGroup page = (ViewGroup) fragment(activity.getSupportFragmentManager(), StoryCommentsFragment.class).getView();
        ListView list = view(page, ListView.class);
        // The write box is read as the page's second child, so this depends on the order of the
        // comments page's layout.
        WriteStuffView box = (WriteStuffView) page.getChildAt(1);
        ((EditText) box.findViewById(R.id.editText_stuff_body)).setText("Great news");
        box.findViewById(R.id.button_send_stuff).performClick();
        waitFor(() -> list.getChildCount() == 3);
        // A reply to Carol's comment, from the box under its thread.
        list.getChildAt(0).findViewById(R.id.btn_reply).performClick();
        // The reply box appears inside the list itself, so it is searched for under the list, not
        // under the page.
        waitFor(() -> view(list, WriteStuffView.class) != null);
        ((EditText) view(list, WriteStuffView.class).findViewById(R.id.editText_stuff_body)).setText("Agreed");
        view(list, WriteStuffView.class).findViewById(R.id.button_send_stuff).performClick();
        waitFor(() -> list.getChildCount() == 4);
        // The reply is placed at row 2, under the thread it answers, while the top-level comment
        // sent earlier moves to row 3.
        assertEquals("Agreed", text(list.getChildAt(2).findViewById(R.id.textView_body)));
        // Each entry is the text, a slash and the parent id, 0 for a top-level comment; both
        // replies share parent 700.
        assertEquals("Nice one/0 Thanks!/700 Great news/0 Agreed/700 ", comments());

        // Row 3 is the own top-level comment sent first, so deleting it removes "Great news" from
        // the server and leaves the reply.
        list.getChildAt(3).findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Nice one/0 Thanks!/700 Agreed/700 ", comments());
        sync();
        // After the sync the local store agrees with the server's three comments.
        assertEquals(3, HubDataAccess.getInstance().getComments(100, new QueryOptions()).size());
    }

    /** The comments of story 100 on the server, with the comment each replies to. */
    private String comments()
    {
        StringBuilder all = new StringBuilder();
        for (JsonObject comment : server.content().children(Content.COMMENT, "story_id", 100))
        {
            // A comment without parent_id counts as top-level and is written with 0.
            all.append(comment.get("comment").getAsString()).append('/').append(comment.has("parent_id") ? comment.get("parent_id").getAsInt() : 0).append(' ');
        }
        return all.toString();
    }

    @Test
    public void likeFavouriteAndSubscribeAreSetOnTheServerForTheUser() throws Exception
    {
        signInAndSync();
        StoryActivity activity = story(102);
        waitFor(() -> "Price list".equals(text(activity.findViewById(R.id.textView_title))));
        // Each act waits for its own toast, so the three actions run one after another instead of
        // overlapping.
        act(activity, R.id.menuItem_like, "Story liked");
        act(activity, R.id.menuItem_favorite, activity.getString(R.string.added_to_favourites));
        act(activity, R.id.menuItem_subscribe, "Subscribed to Price list");
        JsonObject story = server.content().get(Content.STORY, 102);
        // JsonElement.toString gives compact JSON: the ratings object maps key 1 to 5, and both
        // arrays hold 1.
        assertEquals("{\"1\":5} [1] [1]", story.get("_ratings") + " " + story.get("_favourite_of") + " " + story.get("subscribers"));
        StringBuilder history = new StringBuilder();
        server.content().all(Content.ACTION).forEach(action -> history.append(action.get("action").getAsString()).append(' '));
        // endsWith is used because the action log may hold earlier actions; only the last three
        // must be these, in this order.
        assertTrue(history.toString().endsWith("story-rated story-add-favourite story-subscribed "));
        sync();
        Story mine = HubDataAccess.getInstance().getStory(102);
        // After the sync the local row shows one rating, the user's rating of 5, and both flags
        // set.
        assertEquals("1 5 true true", HubDataAccess.getInstance().getStoryRatingCount(102) + " " + mine.getMyRating() + " " + mine.isFavourite() + " " + mine.isSubscribed());

        act(activity, R.id.menuItem_like, "Story unliked");
        act(activity, R.id.menuItem_favorite, activity.getString(R.string.removed_from_favourites));
        act(activity, R.id.menuItem_subscribe, "Unsubscribed from Price list");
        // The object fetched before the first round is read again; all three must now be empty.
        assertEquals("{} [] []", story.get("_ratings") + " " + story.get("_favourite_of") + " " + story.get("subscribers"));
    }

    @Test
    public void aLikeThatEndsWhileTheStoryIsPausedIsKnownWhenItResumes() throws Exception
    {
        signInAndSync();
        Intent intent = new Intent(App.getContext(), StoryActivity.class).putExtra("_id", 102).putExtra("revision_id", 1002);
        // Same extras as story(102) would set, but the controller is kept so the activity can be
        // paused and resumed.
        ActivityController<StoryActivity> controller = Robolectric.buildActivity(StoryActivity.class, intent).setup();
        StoryActivity activity = controller.get();
        waitFor(() -> "Price list".equals(text(activity.findViewById(R.id.textView_title))));
        // The like is clicked without waiting for its toast, so it is still under way when the
        // screen pauses.
        shadowOf(activity).clickMenuItem(R.id.menuItem_like);
        controller.pause();
        host.run();
        controller.resume();
        // The second click reports an unlike, so the resumed screen knows the like that ended
        // while it was paused.
        act(activity, R.id.menuItem_like, "Story unliked");
        assertEquals("{} 0", server.content().get(Content.STORY, 102).get("_ratings") + " " + HubDataAccess.getInstance().getStoryRatingCount(102));
    }

    /** Picks a channel in the channel picker the story screen started, and hands its answer back. */
    private static void pickChannel(StoryActivity activity, int channelId) throws Exception
    {
        // The request the story screen started is taken from the queue; its intent both starts the
        // picker and is passed back with the result.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        SelectChannelActivity picker = Robolectric.buildActivity(SelectChannelActivity.class, pick.intent).setup().get();
        ListView channels = (ListView) picker.findViewById(R.id.list);
        waitFor(() -> channels.getChildCount() > 0);
        for (int i = 0; i < channels.getChildCount(); i++)
        {
            // Every row whose adapter item id equals the channel id is clicked; if none matches,
            // OK is pressed with nothing chosen.
            if (channels.getAdapter().getItemId(i) == channelId)
            {
                click(channels, i);
            }
        }
        picker.findViewById(R.id.button_ok).performClick();
        // Hands the picker's result code and intent to the story screen as the answer to its
        // original request.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void copyAndMoveToAChannelFromThePicker() throws Exception
    {
        signInAndSync();
        StoryActivity activity = story(100);
        waitFor(() -> "Welcome".equals(text(activity.findViewById(R.id.textView_title))));
        shadowOf(activity).clickMenuItem(R.id.menuItem_copy_to);
        pickChannel(activity, 11);
        waitFor(() -> "Story copied".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(activity).clickMenuItem(R.id.menuItem_move_to);
        pickChannel(activity, 11);
        // The copy is confirmed by its toast, the move by the screen finishing.
        waitFor(activity::isFinishing);

        JsonObject copy = server.content().get(Content.STORY, 107);
        // Story 100 itself now sits in channel 11, and its copy, story 107, has the same title,
        // channel 11 and the file report.pdf.
        assertEquals("11 Welcome 11 report.pdf", server.content().get(Content.STORY, 100).get("channel_id") + " " + copy.get("title").getAsString()
            + " " + copy.get("channel_id") + " " + server.content().children(Content.FILE, "story_id", 107).get(0).get("filename").getAsString());
        // Only after host.run() does the local store show both stories in channel 11.
        host.run();
        assertEquals(11, HubDataAccess.getInstance().getStory(100).getChannelId());
        assertEquals(11, HubDataAccess.getInstance().getStory(107).getChannelId());
    }

    @Test
    public void deletingOwnStoryAndTheServersRefusalForAnothers() throws Exception
    {
        signInAndSync();
        // Deleting is not limited to own stories in the app's settings; the server still refuses.
        ConfigurationBundlePreferenceContainer.getInstance().loadFromJson(new JSONObject("{story_bitmask:" + (65535 & ~0x10) + "}"));
        StoryActivity others = story(101);
        waitFor(() -> "Product launch".equals(text(others.findViewById(R.id.textView_title))));
        shadowOf(others).clickMenuItem(R.id.menuItem_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal appears in dialogMessage as the permission_denied text, and story 101 stays
        // on the server.
        assertTrue(dialogMessage().contains(others.getString(R.string.permission_denied)));
        assertNotNull(server.content().get(Content.STORY, 101));

        StoryActivity mine = story(100);
        waitFor(() -> "Welcome".equals(text(mine.findViewById(R.id.textView_title))));
        shadowOf(mine).clickMenuItem(R.id.menuItem_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting an own story finishes the screen and removes it from the server; the local row
        // goes only with the next sync.
        waitFor(mine::isFinishing);
        assertNull(server.content().get(Content.STORY, 100));
        sync();
        assertNull(HubDataAccess.getInstance().getStory(100));
    }

    /** The password screen as the opener starts it, with a password typed into its dialog and OK pressed. */
    private static AskStoryPasswordActivity askPassword(Intent ask, String password)
    {
        AskStoryPasswordActivity activity = Robolectric.buildActivity(AskStoryPasswordActivity.class, ask).setup().get();
        // The dialog shown during setup is the one the password is typed into; OK is pressed at
        // once and the caller checks the outcome.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    @Test
    public void aProtectedStoryOpensOnlyWithTheUsersPassword() throws Exception
    {
        signInAndSync();
        MainActivity main = main(1);
        StoryOpener.launchStory(main, HubDataAccess.getInstance().getStory(105));
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(AskStoryPasswordActivity.class.getName(), ask.getComponent().getClassName());
        // A wrong password shows password_wrong and starts nothing.
        AskStoryPasswordActivity wrong = askPassword(ask, "board2026");
        assertEquals(wrong.getString(R.string.password_wrong), dialogMessage());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // The same opener intent builds a fresh password screen for the second try.
        AskStoryPasswordActivity right = askPassword(ask, "alice2026");
        // peekNextStartedActivity leaves the intent in the queue, so the check can repeat until
        // the story opens and the next line still reads it.
        waitFor(() -> shadowOf(right).peekNextStartedActivity() != null);
        Intent open = shadowOf(right).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(105, open.getIntExtra("_id", -1));
    }

    @Test
    public void locallyEditedFilesAreUploadedFromTheFilesTab() throws Exception
    {
        signInAndSync();
        // The edited copy is written at the path FileUtils gives for hub file 500, its folders
        // created first.
        File edited = new File(FileUtils.getEditedStoryFilePath(HubDataAccess.getInstance().getHubFile(500)));
        edited.getParentFile().mkdirs();
        Files.write(edited.toPath(), "Edited report".getBytes(StandardCharsets.UTF_8));
        StoryActivity activity = story(100);
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        waitFor(() -> rows(activity, StoryFilesFragment.class) == 1);
        // Checking row 0 selects the story's only file for the upload action.
        view(fragment(activity.getSupportFragmentManager(), StoryFilesFragment.class).getView(), AbsListView.class).setItemChecked(0, true);
        // The upload action is looked up in the window's decor view rather than the activity's
        // content view.
        activity.getWindow().getDecorView().findViewById(R.id.menu_upload_to_server).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming makes the story screen start the editor; its intent is awaited before the
        // editor is built from it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        EditStoryActivity editor = Robolectric.buildActivity(EditStoryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(editor::isFinishing);
        host.run();

        // The edited copy replaces the original, named as the app names it: the file's title and extension.
        List<JsonObject> files = server.content().children(Content.FILE, "story_id", 100);
        assertEquals(1, files.size());
        assertEquals("Edited report", new String(Files.readAllBytes(server.content().file(files.get(0).get("url").getAsString()).toPath()), StandardCharsets.UTF_8));
        // The upload gives story 100 revision 1007 in the local store.
        assertEquals(1007, HubDataAccess.getInstance().getStory(100).getRevisionId());
    }
}
