package com.quanovo.btchub.sync;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.ApiSession;
import com.quanovo.btchub.api2.AuthManager;
import com.quanovo.btchub.api2.apis.UserApis;
import com.quanovo.btchub.authentication.EmptyActivity;
import com.quanovo.btchub.authentication.LoginActivity;
import com.quanovo.btchub.authentication.LogoutProgressDialogActivity;
import com.quanovo.btchub.authentication.PasswordCheckDialogActivity;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.database.QueryOptions;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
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
    static final String STRUCTURE = "{\"deletions\":[],\"groups\":[{\"id\":5,\"title\":\"Sales\"}],\"users\":["
            + "{\"id\":1,\"first_name\":\"Alice\",\"last_name\":\"Archer\",\"email\":\"alice@example.com\",\"following\":[3],\"groups\":[5]},"
            + "{\"id\":3,\"first_name\":\"Carol\",\"last_name\":\"Cole\",\"email\":\"carol@example.com\",\"following\":[],\"groups\":[]}],"
            + "\"tabs\":[{\"id\":1,\"name\":\"News\",\"is_personal\":false,\"default_layout\":\"CHANNELS_STORIES_LIST\"}],\"links\":[],"
            + "\"channels\":[{\"id\":10,\"name\":\"General\",\"channel_type\":\"public\",\"is_readable\":true,\"is_writable\":true,\"user_is_subscribed\":true,\"tabs\":[1]}],"
            + "\"stories\":[{\"perm_id\":100,\"revision_id\":1000,\"channel_id\":10,\"title\":\"Welcome\",\"message\":\"Welcome to the hub.\",\"created_at\":1765000000,\"type\":\"regular\","
            + "\"author\":{\"id\":1},\"subscribers\":[1],\"files\":[],\"comments\":[{\"id\":900,\"comment\":\"Nice\",\"created_at\":1765000100,\"author_id\":3}],\"events\":[]},"
            + "{\"perm_id\":101,\"revision_id\":1001,\"channel_id\":10,\"title\":\"Product launch\",\"message\":\"Next month.\",\"created_at\":1765100000,\"type\":\"regular\","
            + "\"author\":{\"id\":3},\"subscribers\":[],\"files\":[],\"comments\":[],\"events\":[]},"
            + "{\"perm_id\":102,\"revision_id\":1002,\"channel_id\":99,\"title\":\"Elsewhere\",\"message\":\"\",\"type\":\"regular\",\"author\":{\"id\":3},\"subscribers\":[],\"files\":[],\"comments\":[],\"events\":[]}],"
            + "\"tags\":[],\"aliases\":[],\"collections\":[]}";
    static final String DELETIONS = "{\"deletions\":[{\"type\":\"story\",\"ids\":[101]},{\"type\":\"comment\",\"ids\":[900]}],"
            + "\"groups\":[],\"users\":[],\"tabs\":[],\"links\":[],\"channels\":[],\"stories\":[],\"tags\":[],\"aliases\":[],\"collections\":[]}";

    private HttpServer front;
    private final List<String> sinceTimes = new ArrayList<>();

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
        runStartedSync();

        assertTrue(BasePreferences.getInstance().getDouble("server_time_auth", 0) > 0);
        assertEquals(1, UserPreferences.getUserId());
        assertEquals("Example Company", UserPreferences.getCompanyName());
        assertEquals("Story", ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName());
        // get-structure answers 9001: nothing stored, not stamped, and the user stays signed in.
        assertEquals(0, BasePreferences.getInstance().getDouble("server_time_get_structure", 0), 0);
        assertEquals(0, HubDataAccess.getInstance().countAll(Story.D.URI));
        assertTrue(LoginPreferences.isLogged());
        assertFalse(SyncManager.getInstance().isSyncInProgress());
        assertEquals(FileDownloaderService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void structureSyncFillsTheDatabaseAndTheMainScreen() throws Exception
    {
        Intent main = signIn("alice@example.com", "alice2026");
        startFront(STRUCTURE);
        runStartedSync();

        HubDataAccess db = HubDataAccess.getInstance();
        assertTrue(BasePreferences.getInstance().getDouble("server_time_get_structure", 0) > 0);
        assertEquals("Welcome to the hub.", db.getStory(100).getMessage());
        assertEquals("Nice", db.getComments(100, new QueryOptions()).get(0).getComment());
        assertEquals("Sales", db.getGroupTitles(1));
        // A story of a channel the user can't see is skipped.
        assertNull(db.getStory(102));

        final Activity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor(() -> hasText(screen.getWindow().getDecorView(), "Product launch"));
        assertTrue(hasText(screen.getWindow().getDecorView(), "General"));
        assertTrue(hasText(screen.getWindow().getDecorView(), "Welcome"));
    }

    @Test
    public void nextSyncAsksSinceTheLastServerTimeAndAppliesDeletions() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        startFront(STRUCTURE, DELETIONS);
        runStartedSync();
        double stamp = BasePreferences.getInstance().getDouble("server_time_get_structure", 0);
        SyncManager.getInstance().syncAll();

        assertEquals(0, Double.parseDouble(sinceTimes.get(0)), 0);
        assertEquals(stamp, Double.parseDouble(sinceTimes.get(1)), 0.001);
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
        ApiResponse2 settings = UserApis.getUserSettings().execute();
        assertTrue(settings.isSuccess());
        assertNotEquals(before, AuthManager.getAccessToken());
        assertTrue(AuthManager.getExpireAt() > System.currentTimeMillis() + 3000 * 1000L);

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
        startFront(STRUCTURE);
        runStartedSync();
        ContentValues draft = new ContentValues();
        new Story().toContentValues(draft);
        draft.put("_id", -1);
        draft.put("channel_id", 10);
        draft.put("title", "My draft");
        draft.put("draft_ready_to_upload", 1);
        app().getContentResolver().update(Story.D.URI, draft, "_id=?", new String[]{"-1"});
        drainStartedServices();

        runStartedSync(new Intent(app(), SyncIntentService.class).setAction("com.quanovo.android.btchub.ACTION_SYNC"));
        Intent upload = shadowOf(app()).getNextStartedService();
        assertEquals(UploadStoryIntentService.class.getName(), upload.getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedService());

        UploadStoryIntentService uploader = Robolectric.buildService(UploadStoryIntentService.class, upload).create().get();
        uploader.onHandleIntent(upload);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.entity_upload_failed, "Story"), ShadowToast.getTextOfLatestToast());
        Story kept = HubDataAccess.getInstance().getStory(-1);
        assertEquals("My draft", kept.getTitle());
        assertFalse(HubDataAccess.getInstance().exists(Story.D.URI, "draft_ready_to_upload=1 OR is_syncing=1", null));
        assertEquals(SyncIntentService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void signOutClearsTheSyncedDatabase() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        startFront(STRUCTURE);
        runStartedSync();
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

    /** Runs the sync the sign-in started, on this thread, as the service's worker would. */
    private void runStartedSync() throws Exception
    {
        Intent sync = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
        {
            sync = i.getComponent().getClassName().equals(SyncIntentService.class.getName()) ? i : sync;
        }
        runStartedSync(sync);
    }

    private void runStartedSync(Intent sync)
    {
        Robolectric.buildService(SyncIntentService.class, sync).create().get().onHandleIntent(sync);
    }

    private void drainStartedServices()
    {
        while (shadowOf(app()).getNextStartedService() != null)
        {
        }
    }

    private static boolean started(Class<?>... classes)
    {
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
        {
            for (Class<?> c : classes)
            {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts a server in front of the stand-in, which serves no structure: it answers get-structure with the given
     * bodies in turn, notes each since_time, and passes every other call on to the stand-in.
     */
    private void startFront(final String... structures) throws Exception
    {
        front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", ex -> {
            byte[] body = readAll(ex.getRequestBody());
            byte[] reply;
            String type = "application/json";
            if (ex.getRequestURI().getPath().endsWith("/get-structure"))
            {
                String form = new String(body, StandardCharsets.UTF_8);
                sinceTimes.add(form.replaceAll(".*since_time=([0-9.]+).*", "$1"));
                reply = structures[Math.min(sinceTimes.size(), structures.length) - 1].getBytes(StandardCharsets.UTF_8);
            }
            else
            {
                HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + ex.getRequestURI()).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                c.getOutputStream().write(body);
                type = c.getContentType();
                if (c.getHeaderField("BTC-Error") != null)
                {
                    ex.getResponseHeaders().add("BTC-Error", c.getHeaderField("BTC-Error"));
                }
                reply = readAll(c.getInputStream());
            }
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        front.start();
        ApiSession.getInstance().setBaseUrl("http://127.0.0.1:" + front.getAddress().getPort());
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException
    {
        return in.readAllBytes();
    }

    static boolean hasText(View view, String text)
    {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return true;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
