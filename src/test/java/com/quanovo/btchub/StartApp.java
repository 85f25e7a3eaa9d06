package com.quanovo.btchub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.HubTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import hubserver.HubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): starts the Hub server stand-in with its seed data, points the app's server setting at it
 * (the managed configuration the sign-in screen reads), runs the manifest's launcher activity, writes the screen
 * to target/start/screen.png and prints its visible text. Given -Dhub.email and -Dhub.password, it signs in through
 * the form, lets the app's first sync and downloads run, and shows the main screen with its drawer open instead.
 * Run with -Dtest=StartApp; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        HubServer server = HubServer.start(0, System.getProperty("hub.seed", "stubs/hubserver/seed.json"));
        googledrive.DriveServer.route();
        try
        {
            Activity activity = launch(server.getBaseUrl(), 1);
            if (System.getProperty("hub.email") != null)
            {
                activity = signIn(activity, System.getProperty("hub.email"), System.getProperty("hub.password", ""));
            }
            View root = activity.getWindow().getDecorView();
            File png = new File("target/start/screen.png");
            png.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Hub server stand-in: " + server.getBaseUrl());
            System.out.println("Screen: " + activity.getClass().getName() + " -> " + png.getAbsolutePath());
            printText(root);
        }
        finally
        {
            server.stop();
        }
    }

    /** Points the sign-in screen at the server in a sign-in mode and runs the launcher activity, as the system would. */
    static Activity launch(String serverUrl, int signInMode)
    {
        Context context = App.getContext();
        Bundle restrictions = new Bundle();
        restrictions.putInt(context.getString(R.string.key_sign_in_type), signInMode);
        restrictions.putString(context.getString(R.string.key_sign_in_server_url), serverUrl);
        shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE))
                .setApplicationRestrictions(context.getPackageName(), restrictions);

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        List<android.content.pm.ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        Class<? extends Activity> launcherClass;
        try
        {
            launcherClass = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Signs in through the form, lets the app's first sync and downloads run, and opens the main screen's drawer. */
    private static Activity signIn(Activity login, String email, String password) throws Exception
    {
        SystemHost host = new SystemHost();
        Intent next = HubTestCase.signIn(login, email, password);
        if (next == null)
        {
            System.out.println("Not signed in: " + HubTestCase.dialogMessage());
            return login;
        }
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        host.run();
        // The main screen opens on its home page; the user picks the first tab in the drawer, whose channels and
        // stories then show under the drawer, opened again.
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View left = main.findViewById(R.id.left_drawer);
        drawer.openDrawer(left, false);
        frame(main);
        ListView list = (ListView) main.findViewById(R.id.list_view_nav_drawer);
        ArrayList<View> rows = new ArrayList<>();
        list.findViewsWithText(rows, HubDataAccess.getInstance().getTabOrLink(-1, HubTab.D.URI).getName(), View.FIND_VIEWS_WITH_TEXT);
        int position = list.getPositionForView(rows.get(0));
        list.performItemClick(rows.get(0), position, list.getItemIdAtPosition(position));
        frame(main);
        host.run();
        drawer.openDrawer(left, false);
        frame(main);
        return main;
    }

    /** A second passes and a frame is drawn, as the device draws them: the drawer's slide ends in it. */
    private static void frame(Activity activity)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void printText(View view)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
            {
                // As drawn: a password as dots, a button's caps.
                CharSequence shown = text.getTransformationMethod() == null ? text.getText()
                        : text.getTransformationMethod().getTransformation(text.getText(), text);
                System.out.println("  " + new StringBuilder(shown));
            }
            else if (text.getHint() != null)
            {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                printText(group.getChildAt(i));
            }
        }
    }
}
