/*
 * Exercises SettingsActivity as a list of preference headers. Tapping a header either starts
 * another activity or replaces the headers with a PreferenceFragment, which the tests then edit
 * through its rows and switches. clickHeader finds a header by its title string and returns the
 * next started intent, or null when the tap opened a screen or a dialog instead. open keeps the
 * activity controller in the screen field, so a test can later press back and destroy the same
 * activity. The tests cover the support mail, licence and sign-out headers, the general screen's
 * account summary and background sync switch, the customer-mode switch as seen on a story, and
 * notification settings saved to the server and read back.
 */
package com.quanovo.btchub.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.authentication.LogoutProgressDialogActivity;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.fileviewer.WebActivity;
import com.quanovo.btchub.story.StoryActivity;
import com.quanovo.btchub.story.StoryScreenTest;
import com.quanovo.btchub.sync.SyncManager;
import com.quanovo.btchub.sync.SyncSchedulerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.quanovo.btchub.story.ContentTestCase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsJobsTest extends HubTestCase
{
    @Test
    public void headersOpenSupportMailLicenceAndSignOut() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        // Registers one activity that answers SENDTO for the support address, so the email header
        // finds an app to start.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.name = "org.example.mail.Compose";
        mailApp.activityInfo.packageName = mailApp.activityInfo.name;
        mailApp.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com")), mailApp);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The server's support address.
        assertEquals("mailto:support@example.com", clickHeader(settings, R.string.email_support).getDataString());
        assertEquals(WebActivity.class.getName(), clickHeader(settings, R.string.eula).getComponent().getClassName());
        // Sign-out starts nothing at first and shows a confirmation dialog. Its positive button
        // then leads to LogoutProgressDialogActivity.
        assertNull(clickHeader(settings, R.string.sign_out));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(LogoutProgressDialogActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // With has_logout false, both the sign-out and the screen lock headers are left out, so
        // headerPosition returns -1 for each.
        BasePreferences.getInstance().getSharedPreferences().edit().putBoolean("configuration_bundle_has_logout", false).commit();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(-1, headerPosition(settings, R.string.sign_out));
        assertEquals(-1, headerPosition(settings, R.string.settings_screen_lock));
    }

    @Test
    public void generalScreenShowsTheAccountAndSwitchesBackgroundSync() throws Exception
    {
        signInAndSync();

        PreferenceFragment general = open(R.string.settings_general);
        // The summary has three lines: the user's name, the email and the server's base URL.
        assertEquals("Alice Archer\nalice@example.com\n" + server.getBaseUrl(), general.findPreference(general.getString(R.string.pref_key_general_username)).getSummary());
        // Optional switches are offered only when the server allows them.
        assertNotNull(general.findPreference(general.getString(R.string.pref_file_thumbnails_key)));
        assertNull(general.findPreference(general.getString(R.string.pref_show_subscribed_only_key)));

        // This drains the stopped-service records left by sign-in and sync, so the next
        // getNextStoppedService reads only the one caused by the switch.
        while (shadowOf(app()).getNextStoppedService() != null)
        {
        }
        // findViewById returns the first view_switch in the fragment's view, and the assertions
        // show that it is the background sync switch.
        general.getView().findViewById(R.id.view_switch).performClick();
        assertFalse(GeneralPreferences.isBackgroundSync());
        assertEquals(SyncSchedulerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // Tapping the row switches it as well, both ways.
        Preference backgroundSync = general.findPreference(general.getString(R.string.pref_background_sync_key));
        // This finds the row of the background sync preference in the root adapter by identity,
        // because onItemClick takes an adapter position.
        int row = 0;
        while (general.getPreferenceScreen().getRootAdapter().getItem(row) != backgroundSync)
        {
            row++;
        }
        // The views and id are passed as null and 0, and only the position decides which
        // preference is clicked.
        general.getPreferenceScreen().onItemClick(null, null, row, 0);
        assertTrue(GeneralPreferences.isBackgroundSync());
        general.getPreferenceScreen().onItemClick(null, null, row, 0);
        assertFalse(GeneralPreferences.isBackgroundSync());
    }

    @Test
    public void customerModeSwitchesHideTheirTabsOnTheStoryScreen() throws Exception
    {
        signInAndSync();
        PreferenceFragment customerMode = open(R.string.settings_customer_mode);
        toggle(customerMode, R.string.hide_comments);
        assertTrue(GeneralPreferences.getBooleanPreference(customerMode.getString(R.string.pref_hide_comments_key)));
        // With hide comments on, the Comments tab is missing and the customer-mode menu item is
        // visible.
        assertEquals("Description,Files,Events,Subscribers,Tags,|true", storyTabsAndCustomerMode());

        toggle(customerMode, R.string.hide_comments);
        assertEquals("Description,Files,Events,Comments,Subscribers,Tags,|false", storyTabsAndCustomerMode());
    }

    /** Opens a story: the titles of its tabs, and whether the customer-mode menu item shows. */
    private static String storyTabsAndCustomerMode() throws Exception
    {
        StoryActivity story = StoryScreenTest.story(100);
        waitFor(() -> "Welcome".equals(text(story.findViewById(R.id.textView_title))));
        // The tab titles and the visibility of the menu item are joined with "|" into one string
        // for comparison.
        return StoryScreenTest.tabs(story) + "|" + shadowOf(story).getOptionsMenu().findItem(R.id.menuItem_customer_mode_reminder).isVisible();
    }

    /** Taps the switch of the preference with the title. */
    private static void toggle(PreferenceFragment screen, int title)
    {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        // Every laid-out row whose title matches has its switch clicked, not only the first one.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (screen.getString(title).equals(text(list.getChildAt(i).findViewById(android.R.id.title))))
            {
                list.getChildAt(i).findViewById(R.id.view_switch).performClick();
            }
        }
    }

    @Test
    public void leavingNotificationsSavesThemOnTheServerAndTheSyncReadsThemBack() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        PreferenceFragment notifications = open(R.string.settings_notifications);
        String key = notifications.getString(R.string.pref_notific_subscribed_content_only_key);
        Preference subscribedOnly = notifications.findPreference(key);
        assertEquals(notifications.getString(R.string.off), subscribedOnly.getSummary());

        notifications.getPreferenceScreen().onItemClick(null, null, subscribedOnly.getOrder(), 0);
        ListView modes = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The mode list sits in the dialog's window. Choosing row 1 stores "1" under the key and
        // changes the summary to On.
        modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1);
        assertEquals("1", BasePreferences.getInstance().getString(key, null));
        assertEquals(notifications.getString(R.string.on), subscribedOnly.getSummary());

        // Back to the headers, then out of Settings.
        screen.get().onBackPressed();
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // The save reads the settings in the background: it has sent them before they change here.
        host.run();
        // The server had it off; the sync's settings read puts the server's values in place of local ones.
        BasePreferences.getInstance().putString(key, "0");
        waitFor(() -> {
            // waitFor calls the lambda again until it returns true, so the key is read once more
            // after each getLastSyncResponse call.
            SyncManager.getInstance().getLastSyncResponse();
            return "1".equals(BasePreferences.getInstance().getString(key, null));
        });
    }

    /**
     * Set by open. The notifications test uses it to press back on the same activity and to
     * destroy it.
     */
    private ActivityController<SettingsActivity> screen;

    /** Opens Settings and taps a header, which shows its screen in place of the headers. */
    private PreferenceFragment open(int title)
    {
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = screen.get();
        assertNull(clickHeader(settings, title));
        // After the header tap, the first fragment in the manager is the screen that was opened.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    private static Intent clickHeader(SettingsActivity settings, int title)
    {
        int position = headerPosition(settings, title);
        // There is no row view, and the position is also passed as the id.
        settings.getListView().performItemClick(null, position, position);
        // Idling lets the tap's effect happen, whether a started activity, a new fragment or a
        // dialog, before the queue is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    private static int headerPosition(SettingsActivity settings, int title)
    {
        // Compares each header's resolved title with the string for the given resource. It returns
        // the first match, or -1 when the header is absent.
        for (int i = 0; i < settings.getListAdapter().getCount(); i++)
        {
            if (settings.getString(title).equals(((PreferenceActivity.Header) settings.getListAdapter().getItem(i)).getTitle(settings.getResources())))
            {
                return i;
            }
        }
        return -1;
    }


    /**
     * Searches depth-first and checks the view itself before its children. It returns the first
     * ListView found, or null when the tree has none.
     */
    private static ListView findList(View view)
    {
        ListView found = view instanceof ListView ? (ListView) view : null;
        // The loop stops as soon as a child subtree yields a list.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            found = findList(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
