/*
 * Exercises the story editor and the image library under Robolectric: new, edited and refused
 * stories, publish checks, drafts, a featured image upload, and an editor recreated mid-load.
 * Tests build the editor through editor(intent), whose extras choose the mode or the story to
 * edit, fill its fields, then publish from the menu or press back. After host.run() or a sync they
 * check server.content() and the local store, while drafts() reads the local draft rows, those
 * with negative ids. attach and shows are shared steps for attaching a file and for finding an
 * image in the library grid.
 */
package com.quanovo.btchub.storyedit;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.models.FeaturedImage;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.story.ContentTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import hubserver.Content;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EditStoryTest extends ContentTestCase
{
    /** The editor as StoryOpener.startEditor and the create menu start it, once its story is loaded. */
    public static EditStoryActivity editor(Intent intent) throws Exception
    {
        // setClass changes the given intent in place and returns it, so an empty intent or one
        // started by another screen opens the editor with its extras kept.
        EditStoryActivity activity = Robolectric.buildActivity(EditStoryActivity.class, intent.setClass(App.getContext(), EditStoryActivity.class)).setup().get();
        // The editor's layout is checked for being shown before any test fills it, so tests start
        // from a loaded editor.
        waitFor(() -> activity.findViewById(R.id.linearlayout_editstory).isShown());
        return activity;
    }

    private static EditText title(EditStoryActivity activity)
    {
        return (EditText) activity.findViewById(R.id.editText_title);
    }

    private static String dialogTitle()
    {
        // Reads the title view of the latest dialog, which must be a TextView.
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle));
    }

    /** The local drafts: title, ready to upload, original story. */
    private static String drafts()
    {
        StringBuilder rows = new StringBuilder();
        // Drafts are the rows with a negative _id; the columns come back in the order asked for.
        try (Cursor c = App.getContext().getContentResolver().query(Story.D.URI, new String[]{"title", "draft_ready_to_upload", "original_of_draft_id"}, "_id<0", null, null))
        {
            while (c.moveToNext())
            {
                // Each row is written as title, ready flag as an int and original id, ending in
                // ';', so "My new story,1,0;" is one new draft ready to upload and an empty string
                // means no drafts.
                rows.append(c.getString(0)).append(',').append(c.getInt(1)).append(',').append(c.getInt(2)).append(';');
            }
        }
        return rows.toString();
    }

    /** Attaches a file as the attach screen returns it. */
    public static void attach(Activity activity, String name) throws Exception
    {
        File file = new File(activity.getCacheDir(), name);
        // The file holds "Contents of " plus its name, which the download check reads back later.
        Files.write(file.toPath(), ("Contents of " + name).getBytes(StandardCharsets.UTF_8));
        // The permission is granted before the attach menu item is clicked.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.menuItem_attach);
        ArrayList<Uri> picked = new ArrayList<>(Collections.singletonList(Uri.fromFile(file)));
        // Answers the request the attach item started with RESULT_OK and a one-element ArrayList
        // of file URIs under "key_extra_result_uris".
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("key_extra_result_uris", picked));
    }

    @Test
    public void aNewStoryIsUploadedAndTheSyncBringsItBackWithItsFile() throws Exception
    {
        signInAndSync();
        EditStoryActivity activity = editor(new Intent());
        title(activity).setText("My new story");
        ((EditText) activity.findViewById(R.id.editText_message)).setText("Hello all");
        attach(activity, "notes.txt");
        shadowOf(activity).clickMenuItem(R.id.menuItem_addtag);
        // The tag field exists only after the add-tag menu item, so the check repeats until it
        // appears.
        waitFor(() -> activity.findViewById(R.id.editText) != null);
        ((EditText) activity.findViewById(R.id.editText)).setText("launch");
        ((EditText) activity.findViewById(R.id.editText)).onEditorAction(EditorInfo.IME_NULL);
        // IME_NULL submits the typed tag; an empty back stack then shows the tag screen has
        // closed.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        shadowOf(activity).clickMenuItem(R.id.menuItem_addevent);
        AlertDialog event = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) event.findViewById(R.id.editText_message)).setText("Launch party");
        event.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The options page, then back to one from which every page is attached.
        ViewPager pages = (ViewPager) activity.findViewById(R.id.viewPager);
        // Page 4 holds the options; the highlight view is created only once the page is reached.
        pages.setCurrentItem(4);
        waitFor(() -> activity.findViewById(R.id.textView_highlight) != null);
        activity.findViewById(R.id.textView_highlight).performClick();
        pages.setCurrentItem(1);
        shadowOf(activity).clickMenuItem(R.id.menuItem_publish);
        waitFor(activity::isFinishing);
        assertEquals(222, shadowOf(activity).getResultCode());
        // Before host.run() the story is still a local draft, ready to upload, with no original
        // story.
        assertEquals("My new story,1,0;", drafts());

        host.run();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.entity_uploaded, "Story")));
        Content content = server.content();
        // The new story is taken as the last one in the server's list, and its id is read from it.
        JsonObject story = content.all(Content.STORY).get(content.all(Content.STORY).size() - 1);
        int id = Content.id(story);
        assertEquals("My new story 12 true", story.get("title").getAsString() + " " + story.get("channel_id") + " " + story.get("is_highlighted"));
        assertEquals("Launch party", content.children(Content.EVENT, "story_id", id).get(0).get("title").getAsString());
        assertEquals("launch", content.get(Content.TAG, 902).get("name").getAsString());
        // The next sync: the draft is gone, the story is in its channel, and its file downloads.
        assertEquals("", drafts());
        Story mine = HubDataAccess.getInstance().getStory(id);
        // The plain message comes back as an HTML paragraph ending in a newline, and the story is
        // in channel 12.
        assertEquals("<p dir=\"ltr\">Hello all</p>\n 12", mine.getMessage() + " " + mine.getChannelId());
        // The download is queued by hand for the file found by its name, and host.run() then
        // carries it out.
        HubFileOpener.enqueueDownload(HubDataAccess.getInstance().getHubFileByName("notes.txt"));
        host.run();
        assertEquals("Contents of notes.txt", new String(Files.readAllBytes(new File(FileUtils.getStoryFilesDir(), "notes.txt").toPath()), StandardCharsets.UTF_8));
    }

    /** The image library's grid shows the image of this id. */
    private static boolean shows(AbsListView grid, int imageId)
    {
        // A null adapter ends the loop at once, so the result is false until the grid has its
        // adapter.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
        {
            Object item = grid.getAdapter().getItem(i);
            // Only FeaturedImage items count; any other item is skipped.
            if (item instanceof FeaturedImage && ((FeaturedImage) item).getId() == imageId)
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aNewFeaturedImageIsUploadedToTheLibraryAndShowsAfterItsSync() throws Exception
    {
        signInAndSync();
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.name = "org.example.gallery.Pick";
        gallery.activityInfo.packageName = "org.example.gallery";
        gallery.activityInfo.applicationInfo = new ApplicationInfo();
        // The package manager now resolves the gallery pick intent to this entry, so the library's
        // add action has an activity to start.
        shadowOf(App.getContext().getPackageManager()).addResolveInfoForIntent(pick, gallery);
        ImageLibraryActivity library = Robolectric.buildActivity(ImageLibraryActivity.class).setup().get();
        AbsListView grid = (AbsListView) library.findViewById(R.id.gridview);
        // Image 3 from the first sync must be in the grid before the upload.
        waitFor(() -> shows(grid, 3));

        File photo = new File(library.getCacheDir(), "team.png");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            // An 8 by 8 ARGB bitmap compressed as PNG gives a small valid image file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(library).clickMenuItem(R.id.menu_add);
        // The photo's file URI is returned as the data of the pick result.
        shadowOf(library).receiveResult(shadowOf(library).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The library syncs after the upload, and its grid shows the new image.
        waitFor(() -> shows(grid, 5));
        JsonObject image = server.content().get(Content.IMAGE, 5);
        // The server names the image by its id and file name, "5-team.png", under category -100.
        assertEquals("5-team.png -100", image.get("href").getAsString() + " " + image.get("category_id"));
        FeaturedImage stored = HubDataAccess.getInstance().queryById(FeaturedImage.FeaturedImageUris.URI, 5, FeaturedImage.class);
        // The stored URL joins the server's base URL, "/files/featured/" and that name.
        assertEquals(server.getBaseUrl() + "/files/featured/5-team.png", stored.getUrl());
    }

    @Test
    public void publishRefusesMissingTitleQuickLinkUrlAndQuickFile() throws Exception
    {
        signInAndSync();
        EditStoryActivity regular = editor(new Intent());
        // An empty title stops publishing with the this_field_is_required error on the title
        // field.
        shadowOf(regular).clickMenuItem(R.id.menuItem_publish);
        String required = regular.getString(R.string.this_field_is_required);
        assertEquals(required, title(regular).getError().toString());

        // extra_view_mode 2 makes the quick link URL required; mode 3 needs one file, reported by
        // toast instead of a field error.
        EditStoryActivity link = editor(new Intent().putExtra("extra_view_mode", 2));
        title(link).setText("A link");
        shadowOf(link).clickMenuItem(R.id.menuItem_publish);
        assertEquals(required, ((EditText) link.findViewById(R.id.editText_quicklink)).getError().toString());

        EditStoryActivity file = editor(new Intent().putExtra("extra_view_mode", 3));
        title(file).setText("A file");
        shadowOf(file).clickMenuItem(R.id.menuItem_publish);
        assertEquals(file.getString(R.string.one_file_requred), ShadowToast.getTextOfLatestToast());
        // No editor finished and no draft was written, so a refused publish keeps nothing.
        assertFalse(regular.isFinishing() || link.isFinishing() || file.isFinishing());
        assertEquals("", drafts());
    }

    @Test
    public void anEditedStoryIsPublishedAsANewRevisionKeepingItsFileEventAndTags() throws Exception
    {
        signInAndSync();
        // Story 100 is edited, which already has a file, an event, a geolocation and a tag.
        EditStoryActivity activity = editor(new Intent().putExtra("story_id", 100));
        title(activity).setText("Welcome, everyone");
        shadowOf(activity).clickMenuItem(R.id.menuItem_publish);
        waitFor(activity::isFinishing);
        host.run();

        Content content = server.content();
        JsonObject story = content.get(Content.STORY, 100);
        // The server keeps id 100 and raises the revision to 1007.
        assertEquals("Welcome, everyone 1007", story.get("title").getAsString() + " " + story.get("revision_id"));
        // File 500, event 800 and geolocation 850 stay attached under their old ids.
        assertEquals("500 800 850", content.children(Content.FILE, "story_id", 100).get(0).get("id") + " "
            + content.children(Content.EVENT, "story_id", 100).get(0).get("id") + " " + content.children(Content.GEOLOCATION, "story_id", 100).get(0).get("id"));
        assertEquals("[100]", content.get(Content.TAG, 900).getAsJsonObject("relationships").get("stories").toString());
        assertEquals("story-edited", content.all(Content.ACTION).get(content.all(Content.ACTION).size() - 1).get("action").getAsString());
        Story mine = HubDataAccess.getInstance().getStory(100);
        // After host.run() the local row shows the new title and revision and is no longer marked
        // syncing.
        assertEquals("Welcome, everyone 1007 false", mine.getTitle() + " " + mine.getRevisionId() + " " + mine.isSyncing());
        assertEquals("", drafts());
    }

    @Test
    public void theOptionsOfAStoryThatExpiresListTheTimezones() throws Exception
    {
        // The expiry is set on the server before the sync, so the editor loads a story that
        // expires.
        server.content().get(Content.STORY, 100).addProperty("expires_at", 1893456000);
        signInAndSync();
        EditStoryActivity activity = editor(new Intent().putExtra("story_id", 100));
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(4);
        // The expiry section comes with the options page, so both its presence and its visibility
        // are checked.
        waitFor(() -> activity.findViewById(R.id.linearLayout_expiresAt) != null && activity.findViewById(R.id.linearLayout_expiresAt).isShown());
        Spinner zones = (Spinner) activity.findViewById(R.id.linearLayout_expiresAt).findViewById(R.id.spinner_timezone);
        // The timezone spinner gets its adapter after the section appears; the test waits for two
        // entries.
        waitFor(() -> zones.getAdapter() != null && zones.getCount() == 2);
    }

    @Test
    public void anEditorRecreatedBeforeItsStoryLoadsOpensIt() throws Exception
    {
        signInAndSync();
        // A PausedExecutorService holds AsyncTask work until runAll, so the story load cannot run
        // before the recreate.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        ActivityController<EditStoryActivity> controller = Robolectric.buildActivity(EditStoryActivity.class, new Intent(App.getContext(), EditStoryActivity.class).putExtra("story_id", 100));
        try
        {
            // recreate() destroys and rebuilds the editor while the load queued during setup() is
            // still waiting.
            controller.setup().recreate();
            loads.runAll();
        }
        finally
        {
            // Resetting the override in finally keeps later tests on the default executor even
            // when the steps above throw.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        waitFor(() -> controller.get().findViewById(R.id.linearlayout_editstory).isShown());
        assertEquals("Welcome", title(controller.get()).getText().toString());
    }

    @Test
    public void anUploadTheServerRefusesStaysADraftToEditAgain() throws Exception
    {
        signInAndSync();
        // Channel 10 is made unwritable on the server only, so the editor accepts the change
        // locally and the upload is refused.
        server.content().get(Content.CHANNEL, 10).addProperty("is_writable", false);
        EditStoryActivity activity = editor(new Intent().putExtra("story_id", 101));
        title(activity).setText("Launch (edited)");
        shadowOf(activity).clickMenuItem(R.id.menuItem_publish);
        waitFor(activity::isFinishing);
        host.run();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.entity_upload_failed, "Story")));
        // The draft remains, not ready to upload, with story 101 as its original.
        assertEquals("Launch (edited),0,101;", drafts());
        assertFalse(HubDataAccess.getInstance().getStory(101).isSyncing());
        // The server keeps the old title, and the local story is not left syncing.
        assertEquals("Product launch", server.content().get(Content.STORY, 101).get("title").getAsString());
    }

    @Test
    public void backFromEditedStoryAsksAndSavesDraft() throws Exception
    {
        signInAndSync();
        // Its event and file were loaded into the pages: unchanged, back only closes.
        EditStoryActivity unchanged = editor(new Intent().putExtra("story_id", 100));
        // Nothing was changed in story 100's loaded pages, so back finishes at once without a
        // dialog.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        EditStoryActivity activity = editor(new Intent().putExtra("story_id", 101));
        title(activity).setText("Launch (edited)");
        activity.onBackPressed();
        // A changed title makes back ask first, with a dialog titled save_entity_ for "Story".
        assertEquals(activity.getString(R.string.save_entity_, "Story"), dialogTitle());
        // Pressing android.R.id.button2, the dialog's second button, saves the draft and closes
        // the editor.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Launch (edited),0,101;", drafts());
        assertEquals(activity.getString(R.string.draft_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draftsListOpensAndDeletesADraft() throws Exception
    {
        signInAndSync();
        EditStoryActivity newStory = editor(new Intent());
        title(newStory).setText("Unfinished");
        newStory.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        // A new story saved from back becomes a draft with original 0.
        waitFor(() -> drafts().equals("Unfinished,0,0;"));

        MainActivity main = main(1);
        shadowOf(main).clickMenuItem(R.id.menuItem_drafts);
        // The drafts menu on main tab 1 shows a list holding the one draft.
        waitFor(() -> children(main.findViewById(android.R.id.list)) == 1);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        click(list, 0);
        // The intent the list click started is retargeted by editor and opened on the saved draft.
        EditStoryActivity draft = editor(shadowOf(main).getNextStartedActivity());
        assertEquals("Unfinished", title(draft).getText().toString());

        // A local draft without a title asks to discard; with one, back saves it in place.
        title(draft).setText("");
        // With an empty title, back shows the discard_changes_ dialog and leaves the editor open.
        draft.onBackPressed();
        assertEquals(draft.getString(R.string.discard_changes_), dialogTitle());
        assertFalse(draft.isFinishing());
        title(draft).setText("Unfinished 2");
        draft.onBackPressed();
        // Saving in place keeps one row, now with the new title.
        waitFor(() -> drafts().equals("Unfinished 2,0,0;"));

        // The delete control on the list row removes the draft, leaving no draft rows.
        list.getChildAt(0).findViewById(R.id.frameLayout_del).performClick();
        waitFor(() -> drafts().isEmpty());
    }
}
