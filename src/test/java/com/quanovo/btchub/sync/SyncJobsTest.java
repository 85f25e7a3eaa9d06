package com.quanovo.btchub.sync;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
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
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.preferences.AppStatePreferences;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.sync.files.FileDownloaderService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncJobsTest extends HubTestCase
{
    public static final String STRUCTURE = "{\"deletions\":[],\"groups\":[{\"id\":5,\"title\":\"Sales\"}],\"users\":["
            + "{\"id\":1,\"first_name\":\"Alice\",\"following\":[3],\"groups\":[5]},"
            + "{\"id\":3,\"first_name\":\"Carol\",\"following\":[],\"groups\":[]}],"
            + "\"tabs\":[{\"id\":1,\"name\":\"News\",\"default_layout\":\"CHANNELS_STORIES_LIST\"}],\"links\":[],"
            + "\"channels\":[{\"id\":10,\"name\":\"General\",\"is_readable\":true,\"is_writable\":true,\"user_is_subscribed\":true,\"tabs\":[1]}],"
            + "\"stories\":[{\"perm_id\":100,\"revision_id\":1000,\"channel_id\":10,\"title\":\"Welcome\",\"message\":\"Welcome to the hub.\",\"created_at\":1765000000,\"type\":\"regular\","
            + "\"author\":{\"id\":1},\"subscribers\":[1],\"files\":[],\"comments\":[{\"id\":900,\"comment\":\"Nice\",\"author_id\":3}],\"events\":[]},"
            + "{\"perm_id\":101,\"revision_id\":1001,\"channel_id\":10,\"title\":\"Product launch\",\"message\":\"Next month.\",\"type\":\"regular\","
            + "\"author\":{\"id\":3},\"subscribers\":[],\"files\":[],\"comments\":[],\"events\":[]},"
            + "{\"perm_id\":102,\"channel_id\":99,\"title\":\"Elsewhere\",\"message\":\"\",\"type\":\"regular\",\"author\":{\"id\":3},\"subscribers\":[],\"files\":[],\"comments\":[],\"events\":[]}],"
            + "\"tags\":[],\"aliases\":[],\"collections\":[]}";
    static final String DELETIONS = "{\"deletions\":[{\"type\":\"story\",\"ids\":[101]},{\"type\":\"comment\",\"ids\":[900]}],"
            + "\"groups\":[],\"users\":[],\"tabs\":[],\"links\":[],\"channels\":[],\"stories\":[],\"tags\":[],\"aliases\":[],\"collections\":[]}";

    private HttpServer front;
    static final List<String> sinceTimes = new ArrayList<>();

    @After
    public void stopFront()
    {
        if (front != null)
        {
            front.stop(0);
        }
    }

    @Test
    public void syncAfterSignInStoresCheckInAndSurvivesUnservedApis() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        runSync(lastStarted(SyncIntentService.class));

        assertTrue(BasePreferences.getInstance().getDouble("server_time_auth", 0) > 0);
        assertEquals(1, UserPreferences.getUserId());
        assertEquals("Story", ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName());
        // get-structure is served by the stand-in now: stamped, and the user stays signed in.
        assertTrue(BasePreferences.getInstance().getDouble("server_time_get_structure", 0) > 0);
        assertTrue(LoginPreferences.isLogged());
        assertFalse(SyncManager.getInstance().isSyncInProgress());
        assertEquals(FileDownloaderService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void structureSyncFillsTheDatabaseAndTheMainScreen() throws Exception
    {
        Intent main = signIn("alice@example.com", "alice2026");
        front = front(server.getBaseUrl(), STRUCTURE);
        runSync(lastStarted(SyncIntentService.class));

        HubDataAccess db = HubDataAccess.getInstance();
        assertTrue(BasePreferences.getInstance().getDouble("server_time_get_structure", 0) > 0);
        assertEquals("Welcome to the hub.", db.getStory(100).getMessage());
        assertEquals("Nice", db.getComments(100, new QueryOptions()).get(0).getComment());
        assertEquals("Sales", db.getGroupTitles(1));
        // A story of a channel the user can't see is skipped.
        assertNull(db.getStory(102));

        // The tabs, not the server's home screen.
        AppStatePreferences.setLastOpenedAppSection(MainActivity.AppSection.Tabs);
        final Activity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The channel's row with its number of stories.
        waitFor(() -> shows(screen, "General"));
        assertTrue(shows(screen, "2"));
    }

    @Test
    public void unchangedStructureIsOnlyStampedAndDeletionsAreApplied() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        front = front(server.getBaseUrl(), STRUCTURE, DELETIONS);
        runSync(lastStarted(SyncIntentService.class));
        double first = BasePreferences.getInstance().getDouble("server_time_get_structure", 0);

        // The check-in reports no structure updates now: the stamp moves on without a request.
        SyncManager.getInstance().syncAll();
        assertEquals(1, sinceTimes.size());
        double second = BasePreferences.getInstance().getDouble("server_time_get_structure", 0);
        assertTrue(second > first);

        assertTrue(new GetStructureSync().sync(second).isSuccess());
        assertEquals(second, Double.parseDouble(sinceTimes.get(1)), 0.001);
        HubDataAccess db = HubDataAccess.getInstance();
        assertNull(db.getStory(101));
        assertNotNull(db.getStory(100));
        assertTrue(db.getComments(100, new QueryOptions()).isEmpty());
    }

    @Test
    public void expiredTokenIsRefreshedAndARejectedRefreshAsksForThePassword() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        String before = AuthManager.getAccessToken();
        ApiSession.getInstance().getStore().putLong2("expire_at", 1);
        assertTrue(UserApis.getUserSettings().execute().isSuccess());
        assertNotEquals(before, AuthManager.getAccessToken());
        assertTrue(AuthManager.getExpireAt() > System.currentTimeMillis() + 3000 * 1000L);

        // A token the server no longer knows (101) is replaced during the sync, without asking the user.
        AuthManager.setAccessToken("forgotten");
        runSync(new Intent("com.quanovo.android.btchub.ACTION_SYNC"));
        assertNotEquals("forgotten", AuthManager.getAccessToken());
        assertTrue(UserApis.getUserSettings().execute().isSuccess());
        assertTrue(LoginPreferences.isAuthenticated());

        AuthManager.setRefreshToken("revoked");
        ApiSession.getInstance().getStore().putLong2("expire_at", 1);
        assertEquals(-1, UserApis.getUserSettings().execute().getCode());
        waitFor(() -> true);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(PasswordCheckDialogActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(LoginPreferences.isAuthenticated());
        assertTrue(LoginPreferences.isLogged());
    }

    @Test
    public void readyDraftIsUploadedInsteadOfSyncingAndKeptWhenRefused() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        front = front(server.getBaseUrl(), STRUCTURE);
        runSync(lastStarted(SyncIntentService.class));
        ContentValues draft = new ContentValues();
        new Story().toContentValues(draft);
        draft.put("_id", -1);
        draft.put("channel_id", 10);
        draft.put("title", "My draft");
        draft.put("draft_ready_to_upload", 1);
        app().getContentResolver().update(Story.D.URI, draft, "_id=?", new String[]{"-1"});
        ContentValues message = new ContentValues();
        message.put("_id", -1);
        message.put("message", "Draft text");
        app().getContentResolver().update(Story.Message.URI, message, "_id=?", new String[]{"-1"});
        lastStarted(SyncIntentService.class);

        runSync(new Intent("com.quanovo.android.btchub.ACTION_SYNC"));
        Intent upload = shadowOf(app()).getNextStartedService();
        assertEquals(UploadStoryIntentService.class.getName(), upload.getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedService());

        Robolectric.buildService(UploadStoryIntentService.class, upload).create().get().onHandleIntent(upload);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.entity_upload_failed, "Story"), ShadowToast.getTextOfLatestToast());
        assertEquals("My draft", HubDataAccess.getInstance().getStory(-1).getTitle());
        assertFalse(HubDataAccess.getInstance().exists(Story.D.URI, "draft_ready_to_upload=1 OR is_syncing=1", null));
        assertEquals(SyncIntentService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void unreadableFirstStructureClearsTheDataAndStartsOver() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        front = front(server.getBaseUrl(), STRUCTURE.replace("\"stories\":[{", "\"stories\":[{\"created_at\":true,"));
        runSync(lastStarted(SyncIntentService.class));

        // The settings are cleared, the sign-in kept, and the empty screen tells why.
        assertTrue(started(EmptyActivity.class));
        assertEquals(app().getString(R.string.error_occurred), LogoutManager.getInstance().getLogoutReason(app()));
        assertEquals(0, BasePreferences.getInstance().getDouble("server_time_auth", 0), 0);
        assertTrue(LoginPreferences.isLogged());
        assertFalse(SyncManager.getInstance().isSyncInProgress());
    }

    @Test
    public void signOutClearsTheSyncedDatabase() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        front = front(server.getBaseUrl(), STRUCTURE);
        runSync(lastStarted(SyncIntentService.class));
        assertEquals(2, HubDataAccess.getInstance().countAll(Story.D.URI));

        Robolectric.buildActivity(LogoutProgressDialogActivity.class).setup();
        waitFor(() -> !LoginPreferences.isLogged() && started(EmptyActivity.class, LoginActivity.class));
        HubDataAccess db = HubDataAccess.getInstance();
        assertEquals(0, db.countAll(Story.D.URI));
        assertEquals(0, db.countAll(User.D.URI));
        assertEquals(0, BasePreferences.getInstance().getDouble("server_time_get_structure", 0), 0);
    }

    private static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs a sync on this thread, as the service's worker does. */
    private static void runSync(Intent sync)
    {
        Robolectric.buildService(SyncIntentService.class, sync).create().get().onHandleIntent(sync);
    }

    /** The last started intent of this service, taking all started intents off the list. */
    public static Intent lastStarted(Class<?> service)
    {
        Intent found = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
        {
            found = i.getComponent().getClassName().equals(service.getName()) ? i : found;
        }
        return found;
    }

    private static boolean started(Class<?>... classes)
    {
        String names = "";
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
        {
            names += i.getComponent().getClassName() + " ";
        }
        for (Class<?> c : classes)
        {
            if (names.contains(c.getName() + " "))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Points the app at a server on 127.0.0.1 in front of the stand-in, which has no structure or files: it answers
     * get-structure with the given bodies in turn (BASE standing for its address), noting each since_time, answers
     * /f/PATH with "content of /f/PATH", and passes every other call on to the stand-in.
     */
    public static HttpServer front(String standIn, String... structures) throws Exception
    {
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + front.getAddress().getPort();
        sinceTimes.clear();
        front.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = "application/json";
            byte[] reply = ("content of " + path).getBytes(StandardCharsets.UTF_8);
            if (path.endsWith("/get-structure"))
            {
                sinceTimes.add(new String(body, StandardCharsets.UTF_8).replaceAll(".*since_time=([0-9.]+).*", "$1"));
                reply = structures[Math.min(sinceTimes.size(), structures.length) - 1].replace("BASE", base).getBytes(StandardCharsets.UTF_8);
            }
            else if (!path.startsWith("/f/"))
            {
                HttpURLConnection c = (HttpURLConnection) new URL(standIn + ex.getRequestURI()).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                c.getOutputStream().write(body);
                type = c.getContentType();
                if (c.getHeaderField("BTC-Error") != null)
                {
                    ex.getResponseHeaders().add("BTC-Error", c.getHeaderField("BTC-Error"));
                }
                reply = c.getInputStream().readAllBytes();
            }
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        front.start();
        ApiSession.getInstance().setBaseUrl(base);
        return front;
    }

    private static boolean shows(Activity activity, String text)
    {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
