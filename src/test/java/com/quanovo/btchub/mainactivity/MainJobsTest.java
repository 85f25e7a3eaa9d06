/*
 * Drives MainActivity and its launcher through Robolectric: forwarding from LoginActivity, what a
 * start does when the session has lapsed or ended, each drawer section, the toolbar menu, deep
 * links into a channel tab or a web page, and a document dropped on the window. start builds the
 * activity and then idles the main looper so its posted work runs; shown reads the fragment in the
 * main container; pick and clickMenu act and idle the same way before reading the result.
 * dragEvent builds DragEvent instances by reflection through the class's obtain method.
 */
package com.quanovo.btchub.mainactivity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.authentication.LoginActivity;
import com.quanovo.btchub.authentication.PasswordCheckDialogActivity;
import com.quanovo.btchub.authentication.SamlLoginDialogActivity;
import com.quanovo.btchub.channels.ChannelStoriesListFragment;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.feeds.FeedsFragmentSmartphone;
import com.quanovo.btchub.fileviewer.WebFragment;
import com.quanovo.btchub.myfiles.MyFilesFragment;
import com.quanovo.btchub.notifications.NotificationsActivity;
import com.quanovo.btchub.people.PeopleFragment;
import com.quanovo.btchub.search.SearchActivity;
import com.quanovo.btchub.settings.SettingsActivity;
import com.quanovo.btchub.storieslist.StoriesGroupFragment;
import com.quanovo.btchub.sync.SyncIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainJobsTest extends HubTestCase
{
    @Test
    public void launcherForwardsASignedInUserToTheRequestedScreen() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        // As the My files download notification starts the launcher.
        Intent notification = new Intent(app(), LoginActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("com.quanovo.android.btchub.FRAGMENT_TO_SHOW", MyFilesFragment.class.getName())
                .putExtra("com.quanovo.android.btchub.ACTIVITY_TO_SHOW", MainActivity.class.getName());
        // LoginActivity sees a signed-in user, so instead of showing its form it starts the
        // activity named in the extras and finishes.
        Activity login = Robolectric.buildActivity(LoginActivity.class, notification).setup().get();
        Intent forwarded = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), name(forwarded));
        assertTrue(login.isFinishing());
        // The forwarded intent carries the fragment extra on, so MainActivity opens My files.
        assertTrue(shown(start(forwarded)) instanceof MyFilesFragment);
    }

    @Test
    public void mainScreenAsksForThePasswordOrSsoAndClosesWhenSignedOut() throws Exception
    {
        // The intent signIn returns is started three times below under different session states.
        Intent next = signIn("alice@example.com", "alice2026");
        LoginPreferences.setAuthenticated(false);
        start(next);
        // While logged in but not authenticated, the start asks for the password; with sign-in
        // mode 3 it starts SamlLoginDialogActivity instead.
        assertEquals(PasswordCheckDialogActivity.class.getName(), name(shadowOf(app()).getNextStartedActivity()));
        ServerPreferences.setSigninMode(3);
        assertEquals(SamlLoginDialogActivity.class.getName(), name(shadowOf(start(next)).getNextStartedActivity()));

        LoginPreferences.setLoggedIn(false);
        // Once logged out, MainActivity finishes itself at start.
        assertTrue(start(next).isFinishing());
    }

    @Test
    public void drawerOpensEachSection() throws Exception
    {
        // The seed's configuration shows every section.
        signInAndSync();
        MainActivity main = start(mainIntent);
        assertTrue(shown(main) instanceof WebFragment);
        assertEquals("Example Company", main.getSupportActionBar().getTitle());

        assertTrue(pick(main, R.id.btn_favorites) instanceof StoriesGroupFragment);
        assertTrue(pick(main, R.id.btn_feeds) instanceof FeedsFragmentSmartphone);
        assertTrue(pick(main, R.id.btn_my_files) instanceof MyFilesFragment);
        assertTrue(pick(main, R.id.btn_people) instanceof PeopleFragment);
        // Rows: logo, tabs header, News, Sales, Tiles, web header, Example site.
        assertTrue(pick(main, -3) instanceof ChannelStoriesListFragment);
        assertEquals("Sales", main.getSupportActionBar().getTitle());
        assertTrue(pick(main, -6) instanceof WebFragment);
        assertEquals("Example site", main.getSupportActionBar().getTitle());
        // The next start opens the last section.
        assertEquals("Example site", start(new Intent(main, MainActivity.class)).getSupportActionBar().getTitle());

        // Sections the server turns off leave the drawer and the menu at once.
        BasePreferences.getInstance().getSharedPreferences().edit().putBoolean("configuration_bundle_has_people", false)
                .putBoolean("configuration_bundle_has_web_tabs", false).putBoolean("configuration_bundle_has_search", false).commit();
        // Turning off web tabs drops the web header and Example site rows, so the seven rows
        // become five; people is a button, not a row.
        waitFor(() -> ((ListView) main.findViewById(R.id.list_view_nav_drawer)).getCount() == 5);
        assertNull(main.findViewById(R.id.btn_people));
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuItem_search).isVisible());
    }

    @Test
    public void menuStartsTheRightScreens() throws Exception
    {
        // Create, history and layouts are tested with the screens they open.
        MainActivity main = start(signIn("alice@example.com", "alice2026"));
        // Drains the services started during sign-in, so the later getNextStartedService sees only
        // the one Sync now starts.
        while (shadowOf(app()).getNextStartedService() != null)
        {
        }
        assertEquals(NotificationsActivity.class.getName(), name(clickMenu(main, R.id.menuItem_notifications)));
        assertEquals(SearchActivity.class.getName(), name(clickMenu(main, R.id.menuItem_search)));
        assertEquals(SettingsActivity.class.getName(), name(clickMenu(main, R.id.menuItem_settings)));
        clickMenu(main, R.id.menuItem_sync_now);
        assertEquals(SyncIntentService.class.getName(), name(shadowOf(app()).getNextStartedService()));
    }

    @Test
    public void deepLinksOpenATabInAChannelOrAWebPage() throws Exception
    {
        signInAndSync();
        MainActivity main = start(mainIntent);
        // The launcher starts MainActivity with a tab for channel 10; that intent is then built
        // into a new activity to see which fragment it shows.
        MainActivityLauncher.openTabInChannel(2, 10, main);
        Fragment tab = shown(start(shadowOf(main).getNextStartedActivity()));
        assertTrue(tab instanceof ChannelStoriesListFragment);
        assertEquals(10, tab.getArguments().getInt("channel_id"));

        // The URL reaches WebFragment unchanged in its argUrl argument.
        MainActivityLauncher.openWebPage("http://127.0.0.1:1/page.html", main);
        Fragment page = shown(start(shadowOf(main).getNextStartedActivity()));
        assertEquals("http://127.0.0.1:1/page.html", ((WebFragment) page).getArguments().getString("argUrl"));
    }

    @Test
    public void droppedDocumentIsCopiedIntoMyFiles() throws Exception
    {
        MainActivity main = start(signIn("alice@example.com", "alice2026"));
        // The dropped URI names report.pdf under zip; the bytes written here are what the copy in
        // My files must match.
        Files.write(new File(FileUtils.getZipDir(), "report.pdf").toPath(), "%PDF-1.4".getBytes());
        ClipData clip = ClipData.newRawUri("report", Uri.parse("content://com.quanovo.thehub.filesprovider/zip/report.pdf"));
        // The window asks who takes part when the drag starts, and drops only on those.
        View window = main.getWindow().getDecorView();
        window.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, null));
        // dispatchDragEvent returns true when a view accepted the drop.
        assertTrue(window.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, clip)));

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.drop_put_to_myfiles), ShadowToast.getTextOfLatestToast());
        // The copy lands in My files under the same name with the same bytes.
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(FileUtils.getMyFilesDir(), "report.pdf").toPath())));
    }

    /** A drag event as the system sends it (its factory is hidden). */
    private static DragEvent dragEvent(int action, ClipData clip) throws Exception
    {
        // Keeps the obtain overload with the most parameters, the one that also takes the
        // ClipData; between overloads of equal length the first found stays.
        Method obtain = null;
        for (Method m : DragEvent.class.getDeclaredMethods())
        {
            obtain = m.getName().equals("obtain") && (obtain == null || m.getParameterCount() > obtain.getParameterCount()) ? m : obtain;
        }
        Class<?>[] types = obtain.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < args.length; i++)
        {
            // Fills by type: an int at position 0 gets the action and other ints 0, floats 0,
            // booleans false, the ClipData slot the clip, and any other parameter null.
            args[i] = types[i] == int.class ? (Object) (i == 0 ? action : 0) : types[i] == float.class ? (Object) 0f : types[i] == boolean.class ? (Object) false
                    : types[i] == ClipData.class ? clip : null;
        }
        obtain.setAccessible(true);
        return (DragEvent) obtain.invoke(null, args);
    }

    /**
     * Builds and sets up MainActivity, then runs the main looper so work posted during start is
     * done before the caller checks.
     */
    private static MainActivity start(Intent intent)
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static Fragment shown(MainActivity main)
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Opens the drawer, taps a button (or the row at minus a negative id) and lets it close. */
    private static Fragment pick(MainActivity main, int button)
    {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View left = main.findViewById(R.id.left_drawer);
        // false skips the animation, so the drawer is open at once and closes at once below.
        drawer.openDrawer(left, false);
        ListView rows = (ListView) main.findViewById(R.id.list_view_nav_drawer);
        if (button < 0)
        {
            // performItemClick needs the row's view, position and id; -button turns the negative
            // argument back into the row position.
            rows.performItemClick(rows.getAdapter().getView(-button, null, rows), -button, rows.getItemIdAtPosition(-button));
        }
        else
        {
            main.findViewById(button).performClick();
        }
        drawer.closeDrawer(left, false);
        idle();
        return shown(main);
    }

    /**
     * Clicks the toolbar menu item, idles, and returns the activity it started, or null if it
     * started none.
     */
    private static Intent clickMenu(MainActivity main, int item)
    {
        shadowOf(main).clickMenuItem(item);
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private static String name(Intent intent)
    {
        return intent.getComponent().getClassName();
    }


    /**
     * Runs every task due now on the main looper.
     */
    private static void idle()
    {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
