package com.quanovo.btchub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import hubserver.HubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): starts the Hub server stand-in with its seed data, points the app's server setting at it
 * (the managed configuration the sign-in screen reads), runs the manifest's launcher activity, writes the screen
 * to target/start/screen.png and prints its visible text. Run with -Dtest=StartApp; not part of the test suite.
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
        restrictions.putInt(context.getString(com.quanovo.android.btchub.R.string.key_sign_in_type), signInMode);
        restrictions.putString(context.getString(com.quanovo.android.btchub.R.string.key_sign_in_server_url), serverUrl);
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
                System.out.println("  " + text.getText());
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
