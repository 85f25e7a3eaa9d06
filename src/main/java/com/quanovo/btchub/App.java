/*
 * Application subclass that sets up process-wide state at startup. It loads the SQLCipher native
 * libraries, starts Crashlytics with user and server details, caches version info and network
 * type, writes default preferences, wires listeners and configures the shared ApiSession. It also
 * keeps a static count of active activities: beginActivity and endActivity change it and notify
 * registered ActiveStateListeners when it goes from zero to one or falls below one. The static
 * getters return values filled in by onCreate, so they hold null or zero until it has run.
 * AsyncTasks can be queued with addNetworkTask and worked through on a background thread by
 * runNetworkTasks.
 */
package com.quanovo.btchub;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.ViewConfiguration;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.api2.ApiSession;
import com.quanovo.btchub.authentication.LogoutManager;
import com.quanovo.btchub.common.crypto.CryptoManager;
import com.quanovo.btchub.common.network.PreferenceKeyValueStore;
import com.quanovo.btchub.common.network2.HttpClientFactory;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.listeners.BackgroundSyncListener;
import com.quanovo.btchub.common.preferences.listeners.ScreenLockPreferenceListener;
import com.quanovo.btchub.common.utils.AnalyticsController;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.SyncSettingsListener;
import com.quanovo.btchub.screenlock.ControlApplication;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class App extends ControlApplication {
    private static final String TAG = App.class.getSimpleName();

    /**
     * Created on the first addNetworkTask call; a LinkedHashMap keeps insertion order, so
     * runNetworkTasks visits tasks in the order they were queued.
     */
    private LinkedHashMap<String, AsyncTask> networkTasks;

    /**
     * Static guard so the SQLCipher native libraries are loaded at most once in this process.
     */
    private static boolean librariesLoaded = false;

    private static App instance;
    private static Context appContext;
    /**
     * Boxed so that null can mean "not read yet"; isTablet fills it from resources on its first
     * call and reuses it afterwards.
     */
    private static Boolean tablet = null;
    private static String versionName;
    private static int versionCode;
    /**
     * Set in onCreate from DeviceUtils and replaceable through setNetworkType.
     */
    private static int networkType;

    public static BackgroundSyncListener preferenceStore;

    /**
     * Number of beginActivity calls not yet matched by endActivity; isActive treats any value
     * above zero as active.
     */
    private static int activeCount = 0;
    private static final List<ActiveStateListener> listeners = new ArrayList<>();

    public static boolean initialized = false;
    public static SyncSettingsListener networkListener;

    public static boolean isActive() {
        return activeCount > 0;
    }

    /**
     * Only the step from zero to one notifies, and the count is raised first so listeners see
     * isActive() true; for example 0 to 1 notifies with true, while 1 to 2 notifies no one.
     */
    public static void beginActivity() {
        if (activeCount == 0) {
            activeCount++;
            notifyListeners();
        } else
            activeCount++;
    }

    /**
     * Notifies whenever the count ends below one, so 1 to 0 notifies with false, and an extra
     * unmatched call taking it from 0 to -1 notifies with false again.
     */
    public static void endActivity() {
        activeCount--;
        if (activeCount < 1)
            notifyListeners();
    }

    public static synchronized void addListener(ActiveStateListener callback) {
        listeners.add(callback);
    }

    public static synchronized void removeListener(ActiveStateListener callback) {
        listeners.remove(callback);
    }

    /**
     * Synchronized on the class like addListener and removeListener, so the list cannot change
     * while it is walked; each listener receives the current isActive() value.
     */
    private static synchronized void notifyListeners() {
        if (listeners.size() > 0) {
            for (ActiveStateListener listener : listeners) {
                listener.onActiveStateChanged(isActive());
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Done in attachBaseContext, which runs before onCreate, so classes in secondary dex files
        // can already be loaded when onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Captured first because loadLibs below and the later helpers read appContext.
        appContext = getApplicationContext();

        if (!librariesLoaded) {
            librariesLoaded = true;
            SQLiteDatabase.loadLibs(appContext);
        }

        // reads the current process name; the result is not used
        BufferedReader cmdline_reader = null;
        try {
            // ISO-8859-1 maps each byte to exactly one char, so bytes from /proc are copied one
            // for one.
            cmdline_reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + android.os.Process.myPid() + "/cmdline"), "iso-8859-1"));
            int c;
            StringBuilder sb = new StringBuilder();
            // Stops at the first NUL byte, which separates arguments in cmdline, or at end of
            // stream, where read returns -1.
            while ((c = cmdline_reader.read()) > 0) {
                sb.append((char) c);
            }
            sb.toString();
        } catch (UnsupportedEncodingException e) {
            Crashlytics.logException(e);
        } catch (FileNotFoundException e) {
            Crashlytics.logException(e);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        finally {
            if (cmdline_reader != null) {
                try {
                    cmdline_reader.close();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
            }
        }

        // Set before ControlApplication.onCreate runs, so getInstance already returns this
        // application during that call.
        instance = this;
        super.onCreate();
        hidePermanentMenuKey();

        // Registers Crashlytics with its NDK kit; the Crashlytics.getInstance() calls below rely
        // on this having run first.
        Fabric.with(this, new Crashlytics.Builder().disabled(false).build(), new CrashlyticsNdk());

        //report a little additional info
        CrashlyticsCore crashlyticsCore;
        try {
            // Any exception while reading the preferences is logged and swallowed, so missing user
            // or server data does not stop startup; getUserId() + "" turns the int id into a
            // String.
            crashlyticsCore = Crashlytics.getInstance().core;

            // Set the UserProfile identifier
            crashlyticsCore.setUserIdentifier(UserPreferences.getUserId() + "");

            // Set the associated UserProfile email address
            crashlyticsCore.setUserEmail(UserPreferences.getUsername());

            crashlyticsCore.setString("server_base_url", ServerPreferences.getBaseUrl());
            crashlyticsCore.setString("sign_in_mode", ServerPreferences.getSigninModeName());

            crashlyticsCore.setInt("company_id", UserPreferences.getCompanyId());
        } catch (Exception e) {
            //do nothing, just report
            Crashlytics.getInstance().core.logException(e);
            e.printStackTrace();
        }

        appContext = getApplicationContext();

        // Version info and network type are stored in static fields that the getters below return.
        loadVersionInfo();
        initNetworkType();

        // Defaults are written before BackgroundSyncListener is created.
        initDefaultPreferences();

        preferenceStore = new BackgroundSyncListener(appContext);

        // A wipe of the local keys signs the user out.
        if (LoginPreferences.isLogged()) {
            // Registered only when a user is already logged in at startup.
            CryptoManager.getInstance().addListener(LogoutManager.getInstance());
        }

        ConfigurationBundlePreferenceContainer.getInstance().setUserLockScreenTimeoutListener(new ScreenLockPreferenceListener());

        AnalyticsController.getInstance(this);

        networkListener = new SyncSettingsListener();
        // addListener is static; the same listener can be registered again later through
        // addNetworkListener.
        this.addListener(networkListener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }

        // Runs last, after the preference defaults have been written.
        initApi();
    }

    private void initApi() {
        // The base URL is read from ServerPreferences once, here at startup.
        ApiSession.getInstance().setBaseUrl(ServerPreferences.getBaseUrl());
        ApiSession.getInstance().setHttpClient(HttpClientFactory.createClient());
        ApiSession.getInstance().setKeyValueStore(PreferenceKeyValueStore.getInstance());
    }

    /**
     * Each default is written only when its key is missing, so stored user choices are kept:
     * background sync, file background sync, thumbnails and JavaScript default to on, the private
     * activity stream and subscribed-only filter to off.
     */
    public static void initDefaultPreferences() {
        if (!GeneralPreferences.hasPreference(GeneralPreferences.backgroundSyncKey)) {
            GeneralPreferences.setBackgroundSync(true);
        }

        if (!GeneralPreferences.hasPreference(GeneralPreferences.fileBackgroundSyncKey)) {
            GeneralPreferences.setFileBackgroundSync(true);
        }

        if (!GeneralPreferences.hasPreference(GeneralPreferences.thumbnailsKey)) {
            GeneralPreferences.setFileThumbnails(true);
        }

        if (!GeneralPreferences.hasPreference(GeneralPreferences.privateActivityStreamKey)) {
            GeneralPreferences.setPrivateActivityStream(false);
        }

        if (!GeneralPreferences.hasPreference(GeneralPreferences.showSubscribedOnlyKey)) {
            GeneralPreferences.setShowSubscribedOnly(false);
        }

        if (!GeneralPreferences.hasPreference(GeneralPreferences.javascriptEnabledKey)) {
            GeneralPreferences.setJavascriptEnabled(true);
        }
    }

    /**
     * listeners is an ArrayList, so calling this while the listener is still registered adds it
     * twice and it is then notified twice per change.
     */
    public static void addNetworkListener() {
        addListener(networkListener);
    }

    private void initNetworkType() {
        networkType = DeviceUtils.getActiveNetworkType(appContext);
    }

    private void loadVersionInfo() {
        try {
            // If the package lookup fails, the stack trace is printed and versionName and
            // versionCode keep their previous values, null and 0 on a first start.
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void hidePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection sets ViewConfiguration's private static sHasPermanentMenuKey to false so
            // the framework behaves as if there is no hardware menu key; if the field is absent,
            // only a log line is written and startup continues.
            Field sHasPermanentMenuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (sHasPermanentMenuKey != null) {
                sHasPermanentMenuKey.setAccessible(true);
                sHasPermanentMenuKey.setBoolean(config, false);
            }
        } catch (NoSuchFieldException ex) {
            Log.i(TAG, "simulateNoMenuButton failed");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void addNetworkTask(String name, AsyncTask task) {
        if (networkTasks == null) {
            networkTasks = new LinkedHashMap<String, AsyncTask>();
        }

        // The current millis suffix lets the same name be queued more than once; two calls with
        // the same name in the same millisecond share a key, so the second task replaces the
        // first.
        networkTasks.put(name + "_" + System.currentTimeMillis(), task);
    }

    public static App getInstance(){
        return instance;
    }

    /**
     * Runs on a new thread named "network task list": FINISHED entries are removed, PENDING ones
     * are executed, and RUNNING ones are left for a later call.
     */
    public void runNetworkTasks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (networkTasks != null) {
                    // Keys are copied into an array first, so removing entries inside the loop
                    // does not disturb the iteration.
                    Object[] keys = networkTasks.keySet().toArray();
                    for (int i = 0; i < keys.length; i++) {
                        Object key = keys[i];
                        AsyncTask task = networkTasks.get(key);
                        switch (task.getStatus()) {
                            case FINISHED:
                                networkTasks.remove(key);
                                break;
                            case PENDING:
                                task.execute();
                                break;
                        }

                        try {
                            // Pauses 1500 ms after every entry, removed ones included; for example
                            // 4 queued entries take about 6 seconds to walk.
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, "network task list").start();
    }

    // Custom method to determine whether a device is a phone or a tablet.
    public static boolean isTablet() {
        // Read once from the R.bool.isTablet resource and cached, so later configuration changes
        // do not alter the result.
        if (tablet == null) {
            tablet = appContext.getResources().getBoolean(R.bool.isTablet);
        }

        return tablet;
    }

    public static boolean isTabletLandscape() {
        // Unlike the tablet flag, orientation is read on every call.
        return isTablet() && appContext.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getVersion() {
        return versionName;
    }

    public static Context getContext() {
        return appContext;
    }

    public static void setNetworkType(int networkType) {
        // Replaces the value cached by initNetworkType in onCreate.
        App.networkType = networkType;
    }

    public static int getNetworkType() {
        return networkType;
    }
}
