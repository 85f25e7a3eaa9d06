package com.quanovo.btchub.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.utils.FileUtils2;
import com.quanovo.btchub.story.ContentTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static com.quanovo.btchub.people.PeopleJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareJobsTest extends ContentTestCase
{
    private static final int[] METHODS = {R.id.textView_hubshare, R.id.textView_twitter, R.id.textView_facebook, R.id.textView_linkedin, R.id.textView_email_share};

    private ShareActivity share(int sharable) throws Exception
    {
        signInAndSync();
        Intent intent = new Intent(App.getContext(), ShareActivity.class).putExtra("story_id", 100).putExtra("sharable", sharable);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private static void press(ShareActivity activity, int title)
    {
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle(activity.getString(title));
        activity.onOptionsItemSelected(item);
    }

    @Test
    public void emailShareCarriesRecipientCaptionAndTheCheckedFile() throws Exception
    {
        ShareActivity activity = share(1);
        File stored = FileUtils2.getStoryFile("report.pdf");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), "%PDF-1.4".getBytes());
        HubDataAccess.getInstance().setFileDownloaded(HubDataAccess.getInstance().getHubFile(500), 1);
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("message/rfc822");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(App.getContext().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(App.getContext().getPackageManager()).addIntentFilterForActivity(mail, filter);

        for (int method : METHODS)
        {
            assertEquals(method == R.id.textView_email_share, activity.findViewById(method).isShown());
        }
        TextView to = (TextView) activity.findViewById(R.id.editText_addresses);
        to.requestFocus();
        to.setText("car");
        waitFor(() -> view(activity.findViewById(R.id.rootView), ListView.class) != null && shown(view(activity.findViewById(R.id.rootView), ListView.class)).contains("Carol Cole|"));
        ListView contacts = view(activity.findViewById(R.id.rootView), ListView.class);
        contacts.performItemClick(contacts.getChildAt(0), 0, contacts.getAdapter().getItemId(0));
        ((TextView) activity.findViewById(R.id.editText_write_caption)).setText("Have a look");
        view(activity.findViewById(R.id.linearlayout_files_checkable), CheckBox.class).setChecked(true);
        press(activity, R.string.share);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(mail, email.getComponent());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("Welcome", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Have a look"));
        assertEquals(Arrays.asList("carol@example.com"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals(Collections.singletonList(Uri.parse("content://com.quanovo.thehub.filesprovider/files/report.pdf/Quarterly report.pdf")),
            email.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        shadowOf(activity).receiveResult(email, Activity.RESULT_OK, null);
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.shared_via_entity, activity.getString(R.string.email)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twitterOpensItsWebIntentAndHubshareStopsAtTheServer() throws Exception
    {
        ShareActivity activity = share(31);
        for (int method : METHODS)
        {
            assertEquals(method == R.id.textView_hubshare, activity.findViewById(method).isSelected());
        }
        activity.findViewById(R.id.textView_hubshare).performClick();
        activity.findViewById(R.id.textView_twitter).performClick();
        ((TextView) activity.findViewById(R.id.editText_write_caption)).setText("Read this");
        press(activity, R.string.share);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text=Read"));

        activity.findViewById(R.id.textView_twitter).performClick();
        activity.findViewById(R.id.textView_hubshare).performClick();
        TextView to = (TextView) activity.findViewById(R.id.editText_addresses);
        to.requestFocus();
        to.setText("zed@example.org");
        waitFor(() -> shown(activity.findViewById(R.id.rootView)).contains(activity.getString(R.string.send_to, "zed@example.org")));
        press(activity, R.string.add);
        press(activity, R.string.share);
        assertEquals(activity.getString(R.string.error_occurred), dialogMessage());
        assertFalse(activity.isFinishing());
    }
}
