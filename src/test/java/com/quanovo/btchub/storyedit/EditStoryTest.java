package com.quanovo.btchub.storyedit;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.story.ContentTestCase;
import com.quanovo.btchub.sync.UploadStoryIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EditStoryTest extends ContentTestCase
{
    /** The editor as StoryOpener.startEditor and the create menu start it, once its story is loaded. */
    private static EditStoryActivity editor(Intent intent) throws Exception
    {
        EditStoryActivity activity = Robolectric.buildActivity(EditStoryActivity.class, intent.setClass(App.getContext(), EditStoryActivity.class)).setup().get();
        waitFor(() -> activity.findViewById(R.id.linearlayout_editstory).isShown());
        return activity;
    }

    private static EditText title(EditStoryActivity activity)
    {
        return (EditText) activity.findViewById(R.id.editText_title);
    }

    private static String dialogTitle()
    {
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle));
    }

    /** The local drafts: title, ready to upload, original story. */
    private static String drafts()
    {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = App.getContext().getContentResolver().query(Story.D.URI, new String[]{"title", "draft_ready_to_upload", "original_of_draft_id"}, "_id<0", null, null))
        {
            while (c.moveToNext())
            {
                rows.append(c.getString(0)).append(',').append(c.getInt(1)).append(',').append(c.getInt(2)).append(';');
            }
        }
        return rows.toString();
    }

    @Test
    public void publishNewStoryWritesDraftReadyToUpload() throws Exception
    {
        signInAndSync();
        EditStoryActivity activity = editor(new Intent());
        title(activity).setText("My new story");
        shadowOf(activity).clickMenuItem(R.id.menuItem_publish);
        waitFor(activity::isFinishing);

        assertEquals(222, shadowOf(activity).getResultCode());
        assertEquals("My new story,1,0;", drafts());
        Intent service;
        do
        {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        while (!service.getComponent().getClassName().equals(UploadStoryIntentService.class.getName()));
    }

    @Test
    public void publishRefusesMissingTitleQuickLinkUrlAndQuickFile() throws Exception
    {
        signInAndSync();
        EditStoryActivity regular = editor(new Intent());
        shadowOf(regular).clickMenuItem(R.id.menuItem_publish);
        String required = regular.getString(R.string.this_field_is_required);
        assertEquals(required, title(regular).getError().toString());

        EditStoryActivity link = editor(new Intent().putExtra("extra_view_mode", 2));
        title(link).setText("A link");
        shadowOf(link).clickMenuItem(R.id.menuItem_publish);
        assertEquals(required, ((EditText) link.findViewById(R.id.editText_quicklink)).getError().toString());

        EditStoryActivity file = editor(new Intent().putExtra("extra_view_mode", 3));
        title(file).setText("A file");
        shadowOf(file).clickMenuItem(R.id.menuItem_publish);
        assertEquals(file.getString(R.string.one_file_requred), ShadowToast.getTextOfLatestToast());
        assertFalse(regular.isFinishing() || link.isFinishing() || file.isFinishing());
        assertEquals("", drafts());
    }

    @Test
    public void backFromEditedStoryAsksAndSavesDraft() throws Exception
    {
        signInAndSync();
        // Its event and file were loaded into the pages: unchanged, back only closes.
        EditStoryActivity unchanged = editor(new Intent().putExtra("story_id", 100));
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        EditStoryActivity activity = editor(new Intent().putExtra("story_id", 101));
        title(activity).setText("Launch (edited)");
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.save_entity_, "Story"), dialogTitle());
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
        waitFor(() -> drafts().equals("Unfinished,0,0;"));

        MainActivity main = main(1);
        shadowOf(main).clickMenuItem(R.id.menuItem_drafts);
        waitFor(() -> children(main.findViewById(android.R.id.list)) == 1);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        click(list, 0);
        EditStoryActivity draft = editor(shadowOf(main).getNextStartedActivity());
        assertEquals("Unfinished", title(draft).getText().toString());

        // A local draft without a title asks to discard; with one, back saves it in place.
        title(draft).setText("");
        draft.onBackPressed();
        assertEquals(draft.getString(R.string.discard_changes_), dialogTitle());
        assertFalse(draft.isFinishing());
        title(draft).setText("Unfinished 2");
        draft.onBackPressed();
        waitFor(() -> drafts().equals("Unfinished 2,0,0;"));

        list.getChildAt(0).findViewById(R.id.frameLayout_del).performClick();
        waitFor(() -> drafts().isEmpty());
    }
}
