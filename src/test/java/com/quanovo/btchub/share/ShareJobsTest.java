/*
 * Drives ShareActivity for story 100 after sign-in and sync. Each test picks a share method, fills
 * in recipients, caption and other fields, and presses Share through a menu item built from its
 * title. The sharable extra decides which methods are offered and which one starts selected: in
 * these tests, 1 shows only email and 31 starts with hubshare selected. Results are checked either
 * on the intent the activity starts or on the mail that the test server stores under Content.MAIL
 * with id 1. The helpers add an address through its "Send to" row and pick a named row from a
 * contacts list.
 */
package com.quanovo.btchub.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.story.ContentTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import hubserver.Content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareJobsTest extends ContentTestCase
{
    /**
     * These are the five share method views, checked in order against their shown or selected
     * state.
     */
    private static final int[] METHODS = {R.id.textView_hubshare, R.id.textView_twitter, R.id.textView_facebook, R.id.textView_linkedin, R.id.textView_email_share};

    private ShareActivity share(int sharable) throws Exception
    {
        signInAndSync();
        Intent intent = new Intent(App.getContext(), ShareActivity.class).putExtra("story_id", 100).putExtra("sharable", sharable);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private static void press(ShareActivity activity, int title)
    {
        // The item carries only a title, and the Share and Add actions are pressed this way.
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle(activity.getString(title));
        activity.onOptionsItemSelected(item);
    }

    @Test
    public void emailShareCarriesRecipientCaptionAndTheCheckedFile() throws Exception
    {
        ShareActivity activity = share(1);
        // Registers one mail activity for ACTION_SEND_MULTIPLE with message/rfc822, so the email
        // share resolves to it. The assertion below expects exactly this component.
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
        // The suggestion list is looked for anywhere under rootView and may not exist yet, so the
        // null check comes before its rows are read.
        waitFor(() -> view(activity.findViewById(R.id.rootView), ListView.class) != null && shown(view(activity.findViewById(R.id.rootView), ListView.class)).contains("Carol Cole|"));
        ListView contacts = view(activity.findViewById(R.id.rootView), ListView.class);
        contacts.performItemClick(contacts.getChildAt(0), 0, contacts.getAdapter().getItemId(0));
        ((TextView) activity.findViewById(R.id.editText_write_caption)).setText("Have a look");
        // This checks the first CheckBox in the files area, which puts that file in EXTRA_STREAM.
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
        // Returning RESULT_OK from the mail app makes the activity finish and show the "shared
        // via" toast.
        shadowOf(activity).receiveResult(email, Activity.RESULT_OK, null);
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.shared_via_entity, activity.getString(R.string.email)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twitterOpensItsWebIntentAndHubshareSendsSubjectAndNoteToTheOutbox() throws Exception
    {
        ShareActivity activity = share(31);
        for (int method : METHODS)
        {
            assertEquals(method == R.id.textView_hubshare, activity.findViewById(method).isSelected());
        }
        activity.findViewById(R.id.textView_hubshare).performClick();
        // Clicking hubshare and then twitter leaves twitter as the method, as the ACTION_VIEW
        // tweet intent shows.
        activity.findViewById(R.id.textView_twitter).performClick();
        ((TextView) activity.findViewById(R.id.editText_write_caption)).setText("Read this");
        press(activity, R.string.share);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The caption is carried in the text parameter of the tweet URL.
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text=Read"));

        activity.findViewById(R.id.textView_twitter).performClick();
        activity.findViewById(R.id.textView_hubshare).performClick();
        address(activity, "zed@example.org");
        ((TextView) activity.findViewById(R.id.editText_subject)).setText("For you");
        ((TextView) activity.findViewById(R.id.editText_write_caption)).setText("See the report");
        press(activity, R.string.share);
        waitFor(activity::isFinishing);
        // Hubshare starts no activity. The activity finishes and the server stores the mail with
        // the sender, the recipient, the subject, the note, the story id, an empty file list and
        // id 1.
        assertEquals("{\"from\":\"alice@example.com\",\"to\":[\"zed@example.org\"],\"subject\":\"For you\",\"note\":\"See the report\",\"story\":100,\"files\":[],\"id\":1}",
            server.content().get(Content.MAIL, 1).toString());
    }

    @Test
    public void aFileIsSharedByHubshareToAWellFormedAddressOnly() throws Exception
    {
        signInAndSync();
        Intent intent = new Intent(App.getContext(), ShareActivity.class).putExtra("story_id", 100).putExtra("com.quanovo.btchub.extra_file_id", 500).putExtra("sharable", 2);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        TextView to = (TextView) activity.findViewById(R.id.editText_addresses);
        to.requestFocus();
        // "zed@example" is not taken as a well-formed address, so the specific-address row stays
        // hidden and Share finds no one selected.
        to.setText("zed@example");
        assertFalse(activity.findViewById(R.id.linearLayout_specific_address).isShown());
        press(activity, R.string.share);
        assertEquals(activity.getString(R.string.no_people_selected_to_share), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        address(activity, "zed@example.org");
        press(activity, R.string.share);
        waitFor(activity::isFinishing);
        // A file share uses the file's title as the subject and lists the file's server URL, and
        // it has no note or story id.
        assertEquals("{\"from\":\"alice@example.com\",\"to\":[\"zed@example.org\"],\"subject\":\"Quarterly report\",\"files\":[\"" + server.getBaseUrl() + "/files/report.pdf\"],\"id\":1}",
            server.content().get(Content.MAIL, 1).toString());
    }

    @Test
    public void hubshareLinksACrmContactAndAnOpportunityFoundBySearches() throws Exception
    {
        ShareActivity activity = share(2);
        TextView to = (TextView) activity.findViewById(R.id.editText_addresses);
        to.requestFocus();
        to.setText("dana");
        pick(activity, R.id.contact_list, "Dana Dyer");
        TextView search = (TextView) activity.findViewById(R.id.editText_salesforceSearch);
        search.setText("acme");
        waitFor(() -> shown(activity.findViewById(R.id.crmContactList)).contains("Acme Trading|"));
        ((Spinner) activity.findViewById(R.id.spinner_salesforce)).setSelection(1);
        waitFor(() -> search.getText().length() == 0);
        search.setText("renew");
        pick(activity, R.id.crmContactList, "Acme renewal");
        press(activity, R.string.share);
        waitFor(activity::isFinishing);
        // The stored crm object links the opportunity by its id and lists the picked contact's
        // address.
        assertEquals("{\"type\":\"opportunity\",\"related_to\":\"006A1\",\"contacts\":[\"dana@acme.example\"],\"companies\":[]}",
            server.content().get(Content.MAIL, 1).get("crm").toString());
    }

    /** Types a well-formed address and adds it, as its "Send to" row offers. */
    private static void address(ShareActivity activity, String address) throws Exception
    {
        TextView to = (TextView) activity.findViewById(R.id.editText_addresses);
        to.requestFocus();
        to.setText(address);
        // Add is pressed only once the "Send to" row for this address has appeared.
        waitFor(() -> shown(activity.findViewById(R.id.rootView)).contains(activity.getString(R.string.send_to, address)));
        press(activity, R.string.add);
    }

    /** Taps the row of a contacts list that shows the name. */
    private static void pick(ShareActivity activity, int list, String name) throws Exception
    {
        // The name followed by "|" matches it as a whole field. After the wait, only the first
        // laid-out matching row is tapped.
        waitFor(() -> shown(activity.findViewById(list)).contains(name + "|"));
        ListView rows = view(activity.findViewById(list), ListView.class);
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            if (shown(rows.getChildAt(i)).contains(name + "|"))
            {
                rows.performItemClick(rows.getChildAt(i), i, rows.getAdapter().getItemId(i));
                return;
            }
        }
    }
}
