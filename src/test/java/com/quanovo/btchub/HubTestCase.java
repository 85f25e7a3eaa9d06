package com.quanovo.btchub;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.ProgressHubDialog;
import com.quanovo.btchub.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import hubserver.HubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the Hub server stand-in, started on 127.0.0.1 with the seed data, with a SystemHost
 * running what the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HubTestCase
{
    protected HubServer server;
    /** Plays Android's part: runs the services, alarms and broadcasts that the app starts. */
    protected SystemHost host;
    /** The intent of the screen the app opened after signInAndSync. */
    protected Intent mainIntent;

    @Before
    public void startServer() throws Exception
    {
        server = HubServer.start(0, "stubs/hubserver/seed.json");
        googledrive.DriveServer.route();
        host = new SystemHost();
    }

    /**
     * Robolectric keeps static fields from one test to the next, where a real start has a new process: the app's
     * singletons (a static field of the class's own type) and cached flags are dropped, and counters that start at 0
     * (such as the number of screens in front) set back, so the next test's App starts them afresh.
     */
    @After
    public void stopServer() throws Exception
    {
        // Background work of this test ends and delivers its results now, not into the next test.
        host.stop();
        server.stop();
        Pattern singleton = Pattern.compile("(?<!final )static (\\w+) (\\w+)( = null| = 0)?;");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java/com/quanovo")))
        {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator)
            {
                String className = file.getFileName().toString().replace(".java", "");
                Matcher m = singleton.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find())
                {
                    boolean counter = m.group(1).equals("int") && " = 0".equals(m.group(3));
                    if (m.group(1).equals(className) || m.group(1).equals("Boolean") || counter)
                    {
                        String name = Paths.get("src/main/java").relativize(file).toString().replace('/', '.').replace(".java", "");
                        Field field = Class.forName(name).getDeclaredField(m.group(2));
                        field.setAccessible(true);
                        field.set(null, counter ? (Object) 0 : null);
                    }
                }
            }
        }
    }

    /** Idles the main looper until the condition holds, while background tasks talk to the server. */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    protected static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher with the sign-in form pointed at the stand-in (mode 1, private server). */
    protected Activity launchLogin()
    {
        return launchLogin(1);
    }

    protected Activity launchLogin(int signInMode)
    {
        return StartApp.launch(server.getBaseUrl(), signInMode);
    }

    /** Fills the sign-in form and presses the button, as a user would. */
    protected static void submit(Activity login, String username, String password)
    {
        ((EditText) login.findViewById(R.id.edittext_username)).setText(username);
        ((EditText) login.findViewById(R.id.edittext_password)).setText(password);
        login.findViewById(R.id.button_signin).performClick();
    }

    /** Signs in through the form and waits for the app to open; returns the started activity's intent. */
    protected Intent signIn(String username, String password) throws Exception
    {
        return signIn(launchLogin(), username, password);
    }

    /** Fills the sign-in form, presses the button and waits for the app to open or a message to show; returns the started activity's intent, null after a message. */
    static Intent signIn(final Activity login, String username, String password) throws Exception
    {
        submit(login, username, password);
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return shadowOf(login).peekNextStartedActivity() != null || messageShown();
            }
        });
        return shadowOf(login).getNextStartedActivity();
    }

    /** Signs in as Alice through the form and lets the app's first sync and downloads run against the stand-in. */
    protected void signInAndSync() throws Exception
    {
        mainIntent = signIn("alice@example.com", "alice2026");
        host.run();
    }

    /** The app's next sync, as its sync button or scheduler starts it. */
    protected void sync() throws Exception
    {
        SyncManager.startServiceSync(App.getContext(), false);
        host.run();
    }

    /** A dialog other than the progress dialog is showing. */
    protected static boolean messageShown()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressHubDialog);
    }

    protected static String dialogMessage() throws Exception
    {
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return messageShown();
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        View message = dialog.findViewById(android.R.id.message);
        return message instanceof TextView ? ((TextView) message).getText().toString() : "";
    }
}
