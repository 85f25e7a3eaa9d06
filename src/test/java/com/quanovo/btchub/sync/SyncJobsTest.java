/*
 * Drives a full sign-in and sync, then checks the results where the app shows or stores them. The
 * checks cover the server time stamps, database rows, each tab's layout text, the drawer, the home
 * page bundle, token refresh and its failure, draft upload, a broken first structure and sign-out.
 * Many assertions rest on the seed's exact contents (seven stories, two posts, the comment texts,
 * the layout strings), so a change to the seed means changing these numbers. stamp reads a double
 * preference that defaults to 0. started drains the activities started so far and says whether any
 * of the given classes was among them.
 */
package com.quanovo.btchub.sync;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.annotations.models.HubAnnotation;
import com.quanovo.btchub.api2.ApiSession;
import com.quanovo.btchub.api2.AuthManager;
import com.quanovo.btchub.api2.apis.UserApis;
import com.quanovo.btchub.authentication.EmptyActivity;
import com.quanovo.btchub.authentication.LoginActivity;
import com.quanovo.btchub.authentication.LogoutManager;
import com.quanovo.btchub.authentication.LogoutProgressDialogActivity;
import com.quanovo.btchub.authentication.PasswordCheckDialogActivity;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.database.QueryOptions;
import com.quanovo.btchub.common.models.FeaturedImageCategory;
import com.quanovo.btchub.common.models.HubAction;
import com.quanovo.btchub.common.models.HubTimezone;
import com.quanovo.btchub.common.models.Post;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.UserPraise;
import com.quanovo.btchub.common.preferences.BrowserRestrictionPreferences;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.HomeScreenPreferences;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.story.ContentTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import hubserver.Content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's own sync, started as the app starts it and run by the host, against the stand-in's seed. */
public class SyncJobsTest extends ContentTestCase
{
    @Test
    public void firstSyncFillsTheDrawerAndEachLayout() throws Exception
    {
        signInAndSync();
        // Both stamps above the default 0 show that the auth step and the structure step each
        // recorded a server time.
        assertTrue(stamp("server_time_auth") > 0 && stamp("server_time_get_structure") > 0);
        // The signed-in user has id 1 in the seed.
        assertEquals(1, UserPreferences.getUserId());
        assertEquals("Story", ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName());
        // Index 0 is the first comment returned for story 100 under default QueryOptions.
        assertEquals("Nice one", HubDataAccess.getInstance().getComments(100, new QueryOptions()).get(0).getComment());
        assertEquals("Sales", HubDataAccess.getInstance().getGroupTitles(1));
        assertTrue(LoginPreferences.isLogged());
        assertFalse(SyncManager.getInstance().isSyncInProgress());

        // Each layout: streams, a list with the channels' counts, tiles; and the drawer lists the tabs and links.
        String[] layouts = {"Alice's notes|2|Date|Call list|Budget|General|2|Date|Product launch|Welcome|Products|3|Date|Brochure|Web site|Price list|",
            "Channels|General|2 Stories · 2 Files · 2 Comments|2|Products|3 Stories · 2 Files · 0 Comments|3|General|Date||Product launch|Carol Cole|Welcome|Alice Archer|1|",
            "General|Products|"};
        // Each expected string lists the texts that shown returns, each one followed by a bar.
        // main keeps the last tab's activity for the drawer check.
        MainActivity main = null;
        // Tabs count from 1, so tab 1 is compared with layouts[0].
        for (int tab = 1; tab <= 3; tab++)
        {
            main = main(tab);
            host.run();
            assertEquals(layouts[tab - 1], shown(main.findViewById(R.id.fragmentContainer)));
        }
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.left_drawer), false);
        // The drawer was opened without animation (false), so its list is in place at once for
        // this read.
        assertEquals("Tabs|News|Sales|Tiles|Web|Example site|", shown(main.findViewById(R.id.list_view_nav_drawer)));
    }

    @Test
    public void laterSyncBringsOnlyWhatChangedAndTheServersDeletions() throws Exception
    {
        signInAndSync();
        // A screen in front starts the app's alarm, which syncs now and then each minute.
        main(2);
        host.run();
        Content content = server.content();
        // The title is edited in place on the record that get returns, and touch then marks story
        // 101 as changed. The new title must arrive locally.
        content.get(Content.STORY, 101).addProperty("title", "Launch moved");
        content.touch(Content.STORY, 101);
        // Deleting story 102 and comment 700 on the server must remove them locally: story 102
        // reads as null, and story 100 is left with one comment.
        content.delete(Content.STORY, 102);
        content.delete(Content.COMMENT, 700);
        // A story the server did not change is not sent again, so a local change to it stays.
        ContentValues local = new ContentValues();
        local.put("title", "Read here");
        // This update changes only the local row with _id 104. The server copy keeps its old
        // title.
        app().getContentResolver().update(Story.D.URI, local, "_id=?", new String[]{"104"});

        // Moving the host clock on one minute reaches the alarm's next run, which performs the
        // later sync.
        host.after(Duration.ofMinutes(1));
        HubDataAccess db = HubDataAccess.getInstance();
        assertEquals("Launch moved", db.getStory(101).getTitle());
        assertNull(db.getStory(102));
        // After the deletion, the first and only remaining comment on story 100 is "Thanks!".
        assertEquals("Thanks!", db.getComments(100, new QueryOptions()).get(0).getComment());
        assertEquals(1, db.getComments(100, new QueryOptions()).size());
        assertEquals("Read here", db.getStory(104).getTitle());
    }

    @Test
    public void firstSyncStoresFeedsImageLibraryTimezonesHistoryPraisesAnnotationsAndBrowserRestrictions() throws Exception
    {
        signInAndSync();
        HubDataAccess db = HubDataAccess.getInstance();
        // Each count is the seed's number of that kind of record, so a change to the seed must
        // change it here.
        assertEquals(2, db.countAll(Post.D.URI));
        assertEquals(2, db.countAll(FeaturedImageCategory.FeaturedImageCategoryUris.URI));
        // The featured image base URL is the server's base URL followed by /files/featured/.
        assertEquals(server.getBaseUrl() + "/files/featured/", BasePreferences.getInstance().getString("company_base_url", ""));
        assertEquals(2, db.countAll(HubTimezone.D.URI));
        assertEquals(4, db.countAll(HubAction.HubActionUris.URI));
        assertEquals(1, db.countAll(UserPraise.D.URI));
        assertEquals(1, db.countAll(HubAnnotation.Columns.URI));
        // The domain list prints as a Java list, so the one blocked domain shows as a single
        // bracketed entry.
        assertEquals("[blocked.example.com]", BrowserRestrictionPreferences.getBrowserRestrictionList().getDomain().toString());
    }

    @Test
    public void homePageShowsTheDownloadedBundle() throws Exception
    {
        // The main screen opens on the home page while the first sync fetches its bundle.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn("alice@example.com", "alice2026")).setup().get();
        host.run();
        WebView page = view(main.findViewById(R.id.fragmentContainer), WebView.class);
        assertEquals(Uri.fromFile(HomeScreenPreferences.getHomeScreenIndexFile()).toString(), shadowOf(page).getLastLoadedUrl());
        // The stored index file must equal the bundle's index.html byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/hubserver/files/home/index.html")),
            Files.readAllBytes(HomeScreenPreferences.getHomeScreenIndexFile().toPath()));
    }

    @Test
    public void expiredTokenIsRefreshedAndARejectedRefreshAsksForThePassword() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        // The token is kept so the test can prove a refresh replaced it.
        String before = AuthManager.getAccessToken();
        // expire_at is compared with System.currentTimeMillis, so a value of 1 marks the token
        // long expired, and the next call must refresh first.
        ApiSession.getInstance().getStore().putLong("expire_at", 1);
        assertTrue(UserApis.getUserSettings().execute().isSuccess());
        assertNotEquals(before, AuthManager.getAccessToken());
        // The new expiry lies more than 3000 seconds (3000 * 1000 ms) ahead, so the server granted
        // a fresh lifetime.
        assertTrue(AuthManager.getExpireAt() > System.currentTimeMillis() + 3000 * 1000L);

        // A token the server no longer knows (101) is replaced during the sync, without asking the user.
        AuthManager.setAccessToken("forgotten");
        host.run();
        assertNotEquals("forgotten", AuthManager.getAccessToken());
        assertTrue(UserApis.getUserSettings().execute().isSuccess());
        // Authentication stays on because this replacement succeeded without the user.
        assertTrue(LoginPreferences.isAuthenticated());

        // A revoked refresh token together with an expired access token leaves no way to get a new
        // token.
        AuthManager.setRefreshToken("revoked");
        ApiSession.getInstance().getStore().putLong("expire_at", 1);
        // The call yields -1 rather than an HTTP status code.
        assertEquals(-1, UserApis.getUserSettings().execute().getCode());
        waitFor(() -> true);
        Intent next = shadowOf(app()).getNextStartedActivity();
        // Only the password is asked for: authentication is dropped, but the user stays logged in,
        // so no full sign-in is needed.
        assertEquals(PasswordCheckDialogActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(LoginPreferences.isAuthenticated());
        assertTrue(LoginPreferences.isLogged());
    }

    @Test
    public void readyDraftIsUploadedAndKeptWhenRefused() throws Exception
    {
        signInAndSync();
        ContentValues draft = new ContentValues();
        // A fresh Story's values go into draft first, and the puts below override the ones the
        // test cares about.
        new Story().toContentValues(draft);
        // The story and its message row share _id -1.
        draft.put("_id", -1);
        draft.put("channel_id", 10);
        draft.put("title", "My draft");
        draft.put("draft_ready_to_upload", 1);
        app().getContentResolver().update(Story.D.URI, draft, "_id=?", new String[]{"-1"});
        ContentValues message = new ContentValues();
        message.put("_id", -1);
        message.put("message", "Draft text");
        app().getContentResolver().update(Story.Message.URI, message, "_id=?", new String[]{"-1"});
        // The server refuses it: its channel is not writable.
        server.content().get(Content.CHANNEL, 10).addProperty("is_writable", false);

        sync();
        // The toast is the entity_upload_failed string with "Story" filled in.
        assertEquals(app().getString(R.string.entity_upload_failed, "Story"), ShadowToast.getTextOfLatestToast());
        // The refused draft stays in the database under -1 with its title.
        assertEquals("My draft", HubDataAccess.getInstance().getStory(-1).getTitle());
        // No story is left marked ready to upload or syncing, so the refusal ends the attempt
        // instead of leaving it queued.
        assertFalse(HubDataAccess.getInstance().exists(Story.D.URI, "draft_ready_to_upload=1 OR is_syncing=1", null));
    }

    @Test
    public void unreadableFirstStructureClearsTheDataAndStartsOver() throws Exception
    {
        // A boolean where story 100's created_at belongs makes the first structure unreadable.
        server.content().get(Content.STORY, 100).addProperty("created_at", true);
        signInAndSync();

        // The settings are cleared, the sign-in kept, and the empty screen tells why.
        assertTrue(started(EmptyActivity.class));
        assertEquals(app().getString(R.string.error_occurred), LogoutManager.getInstance().getLogoutReason(app()));
        // The third argument is the delta for comparing doubles, and 0 requires the stamp to be
        // exactly the default, that is, cleared.
        assertEquals(0, stamp("server_time_auth"), 0);
        assertTrue(LoginPreferences.isLogged());
        assertFalse(SyncManager.getInstance().isSyncInProgress());
    }

    @Test
    public void signOutClearsTheSyncedDatabase() throws Exception
    {
        signInAndSync();
        // The seven stories are checked first so that the zero counts after sign-out show a real
        // clear.
        assertEquals(7, HubDataAccess.getInstance().countAll(Story.D.URI));

        // Setting up this activity starts the sign-out.
        Robolectric.buildActivity(LogoutProgressDialogActivity.class).setup();
        // Waits until the user is logged out and either EmptyActivity or LoginActivity has
        // started. Because started drains the queue, each poll sees only newly started activities.
        waitFor(() -> !LoginPreferences.isLogged() && started(EmptyActivity.class, LoginActivity.class));
        HubDataAccess db = HubDataAccess.getInstance();
        assertEquals(0, db.countAll(Story.D.URI));
        assertEquals(0, db.countAll(User.D.URI));
        assertEquals(0, stamp("server_time_get_structure"), 0);
    }


    private static double stamp(String key)
    {
        // Server times are stored as doubles, and 0 comes back when the key is absent or cleared.
        return BasePreferences.getInstance().getDouble(key, 0);
    }

    private static boolean started(Class<?>... classes)
    {
        // Each name gets a trailing space so the contains check matches a whole class name, not a
        // longer name that begins with it.
        String names = "";
        // getNextStartedActivity removes each intent it returns. This loop therefore empties the
        // queue, and a later call sees only activities started since.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
        {
            names += i.getComponent().getClassName() + " ";
        }
        // True as soon as any one class matches, not all of them. False when nothing was started.
        for (Class<?> c : classes)
        {
            if (names.contains(c.getName() + " "))
            {
                return true;
            }
        }
        return false;
    }
}
