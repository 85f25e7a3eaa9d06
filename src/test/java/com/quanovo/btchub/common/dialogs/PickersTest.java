/*
 * Runs the file, channel and error pickers as Robolectric activities and checks what each one
 * returns. The attach test walks an intent chain by hand. `AttachFileActivity` starts
 * `AttacherActivity`, which starts the My files picker by action. The picker's result is then fed
 * back to the first activity. The other tests start one picker directly, filter or choose an item,
 * and read the result intent.
 */
package com.quanovo.btchub.common.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.files.fileAttach.AttachFileActivity;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.story.ContentTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PickersTest extends ContentTestCase
{
    /**
     * Builds, sets up and returns an activity for the given intent.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent)
    {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void attachFileGoesThroughTheMyFilesPickerAndReturnsTheUris() throws Exception
    {
        signInAndSync();
        // A file must exist in the My files directory before the picker opens, or the list would
        // be empty.
        File guide = new File(FileUtils.getMyFilesDir(), "guide.pdf");
        guide.getParentFile().mkdirs();
        Files.write(guide.toPath(), "%PDF-1.4".getBytes());
        AttachFileActivity attach = start(AttachFileActivity.class, new Intent(App.getContext(), AttachFileActivity.class));
        // The attach screen starts its next activity on its own, so the test waits until one is
        // queued before taking it.
        waitFor(() -> shadowOf(attach).peekNextStartedActivity() != null);
        Intent toAttacher = shadowOf(attach).getNextStartedActivity();
        AttacherActivity attacher = start(AttacherActivity.class, toAttacher);
        Intent toPicker = shadowOf(attacher).getNextStartedActivity();
        assertEquals("android.intent.action.GET_MYFILES_CONTENT", toPicker.getAction());
        // The picker intent names only an action, so the class is set here to let Robolectric
        // build it as a concrete activity.
        SelectFilesActivity picker = start(SelectFilesActivity.class, toPicker.setClass(App.getContext(), SelectFilesActivity.class));
        ListView list = view(picker.findViewById(R.id.viewPager), ListView.class);
        // Rows read as `|name|`, so the first row must be guide.pdf.
        waitFor(() -> shown(list).startsWith("|guide.pdf|"));
        list.getChildAt(0).performClick();
        picker.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is delivered against the intent that the attach screen started. That
        // lets the attach screen finish with the URI list.
        shadowOf(attach).receiveResult(toAttacher, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor(attach::isFinishing);
        assertEquals(new ArrayList<>(Collections.singletonList(Uri.parse("content://com.quanovo.thehub.filesprovider/myfiles/guide.pdf"))),
            shadowOf(attach).getResultIntent().getParcelableArrayListExtra("key_extra_result_uris"));
    }

    @Test
    public void storyFilesTabFiltersByDescriptionAndReturnsTheCheckedFile() throws Exception
    {
        signInAndSync();
        Intent intent = new Intent("android.intent.action.GET_MYFILES_CONTENT").setType("*/*").setClass(App.getContext(), SelectFilesActivity.class);
        SelectFilesActivity picker = start(SelectFilesActivity.class, intent);
        ViewPager pager = (ViewPager) picker.findViewById(R.id.viewPager);
        // Page 1 of the pager holds the story files tab. The filter is typed before the list is
        // read, so only matching stories remain.
        pager.setCurrentItem(1);
        ((EditText) picker.findViewById(R.id.editText_filter)).setText("report");
        ExpandableListView stories = view(pager, ExpandableListView.class);
        // With the filter applied, the "Welcome" group is listed collapsed. Its children appear
        // only after it is expanded.
        waitFor(() -> shown(stories).equals("Welcome|0|"));
        stories.expandGroup(0);
        waitFor(() -> shown(stories).contains("|Quarterly report|"));
        // Child 0 is the group row itself, so index 1 is the first file under it.
        stories.getChildAt(1).performClick();
        picker.findViewById(R.id.button_ok).performClick();
        // Story files come back in the result's ClipData rather than as a URI extra.
        assertEquals(Uri.parse("content://com.quanovo.thehub.filesprovider/files/report.pdf/Quarterly report.pdf"),
            shadowOf(picker).getResultIntent().getClipData().getItemAt(0).getUri());
    }

    @Test
    public void selectChannelListsReadableChannelsAndReturnsTheChosenId() throws Exception
    {
        signInAndSync();
        // `action_text` sets the label of the OK button.
        SelectChannelActivity select = start(SelectChannelActivity.class, new Intent(App.getContext(), SelectChannelActivity.class).putExtra("action_text", "Move"));
        assertEquals("Move", ((Button) select.findViewById(R.id.button_ok)).getText().toString());
        ListView list = (ListView) select.findViewById(R.id.list);
        waitFor(() -> shown(list).equals("Alice's notes||General||Products||"));
        ((EditText) select.findViewById(R.id.editText_filter)).setText("prod");
        waitFor(() -> shown(list).equals("Products||"));
        // OK waits for a channel.
        assertFalse(select.findViewById(R.id.button_ok).isEnabled());
        // `performItemClick` with the adapter's item id is the click that enables OK.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        assertTrue(select.findViewById(R.id.button_ok).isEnabled());
        select.findViewById(R.id.button_ok).performClick();
        // The chosen channel comes back as a long `channel_id`; 11 is the id of Products.
        assertEquals(11L, shadowOf(select).getResultIntent().getLongExtra("channel_id", -1));
    }

    @Test
    public void errorDialogShowsTitleAndMessageAndClosesOnOk()
    {
        // The dialog takes its title and message from the `title` and `msg` extras.
        Intent intent = new Intent(App.getContext(), ErrorDialogActivity.class).putExtra("title", "Oops").putExtra("msg", "Something failed");
        ErrorDialogActivity error = start(ErrorDialogActivity.class, intent);
        assertEquals("Oops", ((TextView) error.findViewById(R.id.textView_error_title)).getText().toString());
        assertEquals("Something failed", ((TextView) error.findViewById(R.id.textView_error_msg)).getText().toString());
        error.findViewById(R.id.btn_ok).performClick();
        assertTrue(error.isFinishing());
    }
}
