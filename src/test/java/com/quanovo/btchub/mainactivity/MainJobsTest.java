package com.quanovo.btchub.mainactivity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.authentication.LoginActivity;
import com.quanovo.btchub.authentication.PasswordCheckDialogActivity;
import com.quanovo.btchub.authentication.SamlLoginDialogActivity;
import com.quanovo.btchub.channels.ChannelStoriesListFragment;
import com.quanovo.btchub.channels.ChannelsTilesFragment;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.HubTab;
import com.quanovo.btchub.common.models.Link;
import com.quanovo.btchub.common.models.RTables;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.create.CreateMenuDialogFragment;
import com.quanovo.btchub.feeds.FeedsFragmentSmartphone;
import com.quanovo.btchub.fileviewer.WebFragment;
import com.quanovo.btchub.history.HistoryFragment;
import com.quanovo.btchub.myfiles.MyFilesFragment;
import com.quanovo.btchub.notifications.NotificationsActivity;
import com.quanovo.btchub.people.PeopleFragment;
import com.quanovo.btchub.search.SearchActivity;
import com.quanovo.btchub.settings.SettingsActivity;
import com.quanovo.btchub.storieslist.StoriesGroupFragment;
import com.quanovo.btchub.sync.SyncIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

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
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("com.quanovo.android.btchub.FRAGMENT_TO_SHOW", MyFilesFragment.class.getName())
                .putExtra("com.quanovo.android.btchub.ACTIVITY_TO_SHOW", MainActivity.class.getName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, notification).setup().get();
        Intent forwarded = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        assertTrue(login.isFinishing());

        MainActivity main = start(forwarded);
        assertTrue(shown(main) instanceof MyFilesFragment);
        assertEquals(main.getString(R.string.my_files), main.getSupportActionBar().getTitle());
    }

    @Test
    public void mainScreenAsksForThePasswordOrSsoAndClosesWhenSignedOut() throws Exception
    {
        Intent next = signIn("alice@example.com", "alice2026");
        LoginPreferences.setAuthenticated(false);
        start(next);
        assertEquals(PasswordCheckDialogActivity.class.getName(), nextStarted().getComponent().getClassName());

        ServerPreferences.setSigninMode(3);
        MainActivity sso = start(next);
        assertEquals(SamlLoginDialogActivity.class.getName(), shadowOf(sso).getNextStartedActivity().getComponent().getClassName());

        LoginPreferences.setLoggedIn(false);
        assertTrue(start(next).isFinishing());
    }

    @Test
    public void drawerOpensEachSection() throws Exception
    {
        MainActivity main = start(signInWithContent());
        // With nothing remembered and home shown last, the home page opens with the company name.
        assertTrue(shown(main) instanceof WebFragment);
        assertEquals("Example Company", main.getSupportActionBar().getTitle());

        assertTrue(pick(main, R.id.btn_favorites) instanceof StoriesGroupFragment);
        assertTrue(pick(main, R.id.btn_feeds) instanceof FeedsFragmentSmartphone);
        assertTrue(pick(main, R.id.btn_my_files) instanceof MyFilesFragment);
        assertTrue(pick(main, R.id.btn_people) instanceof PeopleFragment);

        // Rows: logo, tabs header, News, web header, Example site.
        ListView rows = (ListView) main.findViewById(R.id.list_view_nav_drawer);
        assertEquals(5, rows.getCount());
        assertTrue(pickRow(main, 2) instanceof ChannelStoriesListFragment);
        assertEquals("News", main.getSupportActionBar().getTitle());
        assertTrue(pickRow(main, 4) instanceof WebFragment);
        assertEquals("Example site", main.getSupportActionBar().getTitle());

        // The last section is remembered for the next start.
        assertTrue(shown(start(new Intent(main, MainActivity.class))) instanceof WebFragment);
        pickRow(main, 2);
        assertTrue(shown(start(new Intent(main, MainActivity.class))) instanceof ChannelStoriesListFragment);
    }

    @Test
    public void drawerAndLayoutsFollowTheServerConfiguration() throws Exception
    {
        MainActivity main = start(signInWithContent());
        View grid = main.findViewById(R.id.GridLayout);
        ListView rows = (ListView) main.findViewById(R.id.list_view_nav_drawer);
        assertTrue(main.findViewById(R.id.btn_people).getParent() == grid);

        config().putBoolean("configuration_bundle_has_people", false).putBoolean("configuration_bundle_has_web_tabs", false).commit();
        waitFor(() -> rows.getCount() == 3);
        assertNull(main.findViewById(R.id.btn_people).getParent());

        // A layout the configuration no longer allows is replaced on the open tab.
        pickRow(main, 2);
        config().putInt("configuration_bundle_layout_bitmask", 0x20).commit();
        idle();
        assertTrue(shown(main) instanceof ChannelsTilesFragment);
    }

    @Test
    public void menuStartsTheRightScreens() throws Exception
    {
        MainActivity main = start(signInWithContent());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null)
        {
        }
        assertEquals(NotificationsActivity.class.getName(), clickMenu(main, R.id.menuItem_notifications).getComponent().getClassName());
        assertEquals(SearchActivity.class.getName(), clickMenu(main, R.id.menuItem_search).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), clickMenu(main, R.id.menuItem_settings).getComponent().getClassName());
        clickMenu(main, R.id.menuItem_sync_now);
        assertEquals(SyncIntentService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        clickMenu(main, R.id.menuItem_create);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("createmenu_dialog") instanceof CreateMenuDialogFragment);
        clickMenu(main, R.id.menuItem_recent_history);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG).isVisible());

        // Layouts: picking tiles on the open tab shows it as tiles and remembers it on the tab.
        pickRow(main, 2);
        clickMenu(main, R.id.menuItem_layouts);
        GridView layouts = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gridView_layouts);
        layouts.performItemClick(layouts.getAdapter().getView(2, null, layouts), 2, 2);
        idle();
        assertTrue(shown(main) instanceof ChannelsTilesFragment);
        assertEquals("CHANNELS_TILES", ((HubTab) HubDataAccess.getInstance().getTabOrLink(1, HubTab.D.URI)).getLastLayout());

        config().putBoolean("configuration_bundle_has_search", false).commit();
        idle();
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.menuItem_search).isVisible());
    }

    @Test
    public void deepLinksOpenTabsLinksAndPages() throws Exception
    {
        MainActivity main = start(signInWithContent());
        MainActivityLauncher.openTabInChannel(1, 10, main);
        Fragment tab = shown(start(shadowOf(main).getNextStartedActivity()));
        assertTrue(tab instanceof ChannelStoriesListFragment);
        assertEquals(10, tab.getArguments().getInt("channel_id"));

        MainActivityLauncher.openLink(5, main);
        assertEquals("Example site", start(shadowOf(main).getNextStartedActivity()).getSupportActionBar().getTitle());

        MainActivityLauncher.openWebPage("http://127.0.0.1:1/page.html", main);
        Fragment page = shown(start(shadowOf(main).getNextStartedActivity()));
        assertTrue(page instanceof WebFragment);
        assertEquals("http://127.0.0.1:1/page.html", page.getArguments().getString("argUrl"));
    }

    @Test
    public void droppedFileIsCopiedIntoMyFiles() throws Exception
    {
        MainActivity main = start(signIn("alice@example.com", "alice2026"));
        File source = File.createTempFile("report", ".pdf");
        java.nio.file.Files.write(source.toPath(), "%PDF-1.4".getBytes());
        android.content.ClipData clip = android.content.ClipData.newRawUri("report", android.net.Uri.fromFile(source));
        clip.getDescription();
        java.lang.reflect.Method obtain = null;
        for (java.lang.reflect.Method m : android.view.DragEvent.class.getDeclaredMethods())
        {
            if (m.getName().equals("obtain") && (obtain == null || m.getParameterCount() > obtain.getParameterCount()))
            {
                obtain = m;
            }
        }
        Object[] args = new Object[obtain.getParameterCount()];
        Class<?>[] types = obtain.getParameterTypes();
        for (int i = 0; i < args.length; i++)
        {
            args[i] = types[i] == int.class ? (Object) (i == 0 ? android.view.DragEvent.ACTION_DROP : 0) : types[i] == float.class ? (Object) 0f
                    : types[i] == boolean.class ? (Object) false : types[i] == android.content.ClipData.class ? clip : null;
        }
        obtain.setAccessible(true);
        assertTrue(main.getWindow().getDecorView().dispatchDragEvent((android.view.DragEvent) obtain.invoke(null, args)));

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.drop_put_to_myfiles), ShadowToast.getTextOfLatestToast());
        assertEquals(source.getName(), com.quanovo.btchub.common.utils.FileUtils2.getMyFilesDir().list()[0]);
    }

    /** Signs in, with a server configuration that shows every section, one tab of one channel and one web link. */
    private Intent signInWithContent() throws Exception
    {
        Intent next = signIn("alice@example.com", "alice2026");
        config().putBoolean("configuration_bundle_has_home", true).putString("configuration_bundle_home_screen_v2_0", "<h1>Home</h1>")
                .putBoolean("configuration_bundle_has_feeds", true).putBoolean("configuration_bundle_has_web_tabs", true)
                .putBoolean("configuration_bundle_has_layouts", true).putInt("configuration_bundle_layout_bitmask", 0x38).commit();
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        cr.insert(HubTab.D.URI, values("_id", 1, "name", "News", "default_layout", "CHANNELS_STORIES_LIST", "is_personal", 0));
        cr.insert(Channel.D.URI, values("_id", 10, "name", "General", "channel_type", "public", "is_readable", 1, "is_hidden", 0));
        cr.insert(RTables.URI_TABS_CHANNELS, values("c_tab_id", 1, "c_channel_id", 10));
        cr.insert(Link.D.URI, values("_id", 5, "name", "Example site", "url", "http://127.0.0.1:1/page.html", "is_personal", 0));
        return next;
    }

    static ContentValues values(Object... pairs)
    {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
        {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    private static android.content.SharedPreferences.Editor config()
    {
        return BasePreferences.getInstance().getSharedPreferences().edit();
    }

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

    /** Opens the drawer, presses a section button and lets the drawer close, as a user would. */
    private static Fragment pick(MainActivity main, int button)
    {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View left = main.findViewById(R.id.left_drawer);
        drawer.openDrawer(left, false);
        main.findViewById(button).performClick();
        drawer.closeDrawer(left, false);
        idle();
        return shown(main);
    }

    private static Fragment pickRow(MainActivity main, int position)
    {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View left = main.findViewById(R.id.left_drawer);
        drawer.openDrawer(left, false);
        ListView rows = (ListView) main.findViewById(R.id.list_view_nav_drawer);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getItemIdAtPosition(position));
        drawer.closeDrawer(left, false);
        idle();
        return shown(main);
    }

    private static Intent clickMenu(MainActivity main, int item)
    {
        shadowOf(main).clickMenuItem(item);
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private static Intent nextStarted()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void idle()
    {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
