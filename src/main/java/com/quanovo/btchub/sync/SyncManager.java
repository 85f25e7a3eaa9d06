/*
 * Runs the app's data sync through a single shared instance. runSync first stores the in-progress
 * flag and reads the last saved auth server time. It then sends an auth request whose reply is
 * parsed, saved and used to update user, configuration and logo data. With a positive server time,
 * each task is either skipped or synced from the older of the two timestamps, and its own
 * preference key is moved to the new server time once it succeeds. A failure in a task that has
 * never synced logs the user out. State changes reach the listener on the main thread.
 */
package com.quanovo.btchub.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.AuthManager;
import com.quanovo.btchub.api2.apis.AuthAPI;
import com.quanovo.btchub.api2.apis.AuthApis;
import com.quanovo.btchub.api2.apis.UserApis;
import com.quanovo.btchub.authentication.LogoutManager;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.network.RequestConfigurator;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonSyntaxException;

import net.sqlcipher.database.SQLiteException;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
    private static final String TAG = SyncManager.class.getSimpleName();

    /**
     * Created by getInstance on the first call and reused after that.
     */
    private static SyncManager instance;

    /**
     * Tasks run one after another in this array order within a single runSync call. A failure in a
     * task that has never synced ends the loop before any later task runs.
     */
    private final SyncTask[] syncTasks = new SyncTask[]{
            new TimezoneSyncTask(),
            new ImageLibrarySyncTask(),
            new BrowserRestrictionsSyncTask(),
            new GetStructureSync(),
            new FeedSyncTask(),
            new PlayerSyncTask(),
            new HomeSyncTask(),
            new AnnotationsSyncTask(),
            new UserHistorySyncTask(),
            new UserPraiseSyncTask(),
            new FormSyncTask()
    };

    /**
     * Set through setListener; setSyncInProgress calls it back on the main thread.
     */
    private SyncStateListener listener;

    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    void syncAll() {
        runSync(syncTasks);
    }

    /**
     * Wraps the task in a one-element array, so it goes through the same auth request and skip
     * checks as a full sync.
     */
    public void runSync(SyncTask task) {
        runSync(new SyncTask[]{task});
    }

    /**
     * Runs the auth request and each task's sync on the calling thread, waiting for each response
     * before going on.
     */
    private void runSync(SyncTask[] tasks) {
        setSyncInProgress(true);

            // Must be read before fetchServerUpdates, because handling the auth reply overwrites
            // this key with the new server time. It is 0 when nothing is stored yet.
            double lastServerSyncTime = getStoredDouble("server_time_auth");

            ApiResponse2 response = fetchServerUpdates(lastServerSyncTime);
            Auth auth = handleAuthResponse(response);

            // auth is null when the request failed, so isSuccess is tested first. A server time of
            // 0 or less skips every task and leaves all task keys unchanged.
            if (response.isSuccess() && auth.getServerTime() > 0) {
                for (SyncTask task : tasks) {
                    Exception exception = null;

                    try {
                        boolean isDue = task.isDue(auth);
                        double lastSyncTime = task.getLastSyncTime();
                        // A task that is not due, and whose last sync is at or after the previous
                        // auth time, is skipped. Its key is still moved to the new server time, so
                        // the next run compares against that.
                        if (!isDue && lastSyncTime >= lastServerSyncTime) {
                            saveServerTime(task.getPrefKey(), auth.getServerTime());
                            continue;
                        }

                        // Syncs from the older timestamp so nothing between them is missed.
                        // Example: a previous auth time of 1000 and a task time of 900 pass 900 to
                        // sync.
                        ApiResponse2 rsp = task.sync(Math.min(lastServerSyncTime, lastSyncTime));

                        // A non-JSON reply also counts as done. Any other failure leaves the task
                        // key as it was, so the next run retries from the same time.
                        if (rsp.isSuccess() || rsp.isNonJson()) {
                            saveServerTime(task.getPrefKey(), auth.getServerTime());
                        } else {
                            ApiErrorHandler.getErrorMessage(App.getContext().getApplicationContext(), rsp);
                        }

                    } catch (SQLiteException | SyncException e) {
                        exception = e;
                    } catch (JsonSyntaxException e) {
                        exception = e;
                    }

                    // Set only by the caught SQLite, sync and JSON syntax exceptions; other
                    // runtime exceptions leave runSync.
                    if (exception != null) {
                        exception.printStackTrace();
                        Crashlytics.setDouble("server_time", task.getLastSyncTime());
                        Crashlytics.setString(exception.getClass().getSimpleName(), exception.getMessage());

                        // first sync
                        if (task.readSyncTime(task.getPrefKey()) <= 0) {
                            Log.e(TAG, "First sync failed, clear DB.");
                            Crashlytics.setBool("first_sync", true);
                            Crashlytics.setLong("current_timestamp", System.currentTimeMillis());
                            Crashlytics.logException(exception);

                            try {
                                // Waits one second before logging out; an interrupt only shortens
                                // the wait.
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {
                            }
                            LogoutManager.getInstance().logout(true, App.getContext().getString(R.string.error_occurred), App.getContext());
                            LogoutManager.getInstance().goToEmptyActivity(App.getContext());
                            return;
                        } else {
                            // A task that has synced before is only reported, and the loop goes
                            // on. Its key is unchanged, so it retries from the same time next run.
                            Crashlytics.logException(exception);
                        }
                    }
                }
            } else {
                ApiErrorHandler.getErrorMessage(App.getContext().getApplicationContext(), response);
            }

        // Not reached after the logout return above.
        setSyncInProgress(false);
    }

    /**
     * Saves Auth response to preferences
     *
     * @param response response from server
     * @return returns parsed Auth object
     */
    public Auth handleAuthResponse(ApiResponse2 response) {
        Auth auth = null;

        if (response.isSuccess()) {
            // The auth data is parsed and saved even when the server time is not positive; only
            // the block below depends on a positive time.
            auth = JsonParser2.parseAuth(response.getBody());

            AuthManager.saveAuth(auth);

            if (auth.getServerTime() > 0) {
                UserPreferences.setCompanyId(auth.getCompanyId());
                UserPreferences.setCompanyName(auth.getCompanyName());
                UserPreferences.setUserId(auth.getUserId());
                UserPreferences.setMyChannelId(auth.getMyChannelId());

                // The configuration object is optional in the body. When present it is loaded
                // before updateCompanyLogo, which reads the logo from that configuration.
                JSONObject oConfig = response.getJson().optJSONObject("configuration");
                if (oConfig != null) {
                    ConfigurationBundlePreferenceContainer.getInstance().loadFromJson(oConfig);
                }

                updateCompanyLogo();
                // Stored last, after the user, configuration and logo updates have been started.
                saveServerTime("server_time_auth", auth.getServerTime());
            }
        }

        return auth;
    }

    private void updateCompanyLogo() {
        final String companyLogo = ConfigurationBundlePreferenceContainer.getInstance().getLogo200x60();

        // Does nothing when the stored device logo already matches the configured one.
        if (!UserPreferences.getDeviceLogo().equals(companyLogo)) {
            final boolean logoPresent = !DateTextFormatter.isEmpty(companyLogo);

            // A non-empty logo is downloaded on its own named thread. The device logo is recorded
            // only after downloadFile reports success, so a failed download is tried again on the
            // next auth. An empty logo clears the stored value at once.
            if (logoPresent) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (ImageProcessor.downloadFile(companyLogo) || !logoPresent) {
                            UserPreferences.setDeviceLogo(companyLogo);
                        }
                    }
                }, "syncCompanyLogo").start();
            } else {
                UserPreferences.setDeviceLogo("");
            }
        }
    }


    /**
     * Builds the auth request from the last server time, applies device and client settings,
     * executes it, and saves its data through handleAuthResponse before returning the raw
     * response.
     */
    private ApiResponse2 fetchServerUpdates(double lastServerSyncTime) {
        AuthAPI request = AuthApis.createOAuth2Request(lastServerSyncTime);

        RequestConfigurator.applyDeviceDefaults(request);
        RequestConfigurator.applyClientSettings(request);

        ApiResponse2 response = request.execute();
        handleAuthResponse(response);

        return response;
    }

    /**
     * Fetches the user settings and, on success, parses the notification settings from the body. A
     * null response is returned as it came.
     */
    public ApiResponse2 getLastSyncResponse() {
        ApiResponse2 response = UserApis.getUserSettings().execute();

        if (response != null && response.isSuccess()) {
            JsonParser2.parseNotificationSettings(response.getBody());
        }

        return response;
    }


    /**
     * The flag is stored in preferences, which is where isSyncInProgress reads it.
     */
    public void setSyncInProgress(final boolean inProgress) {
        BasePreferences.getInstance().storeBoolean("sync_in_progress", inProgress);
        if (listener != null) {
            // The callback is posted to the main looper. listener is checked again inside the
            // Runnable because setListener may clear it before the post runs.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSyncInProgressChanged(inProgress);
                    }
                }
            });
        }
    }

    public boolean isSyncInProgress() {
        return BasePreferences.getInstance().getBoolean("sync_in_progress", false);
    }

    public static void startServiceSync(Context context, boolean initiatedByUser) {
        Log.d(TAG, String.format("startServiceSync(initiatedByUser:%b)", initiatedByUser));
        // Starts SyncIntentService with the sync action.
        Intent i = new Intent(context, SyncIntentService.class);
        i.setAction("com.quanovo.android.btchub.ACTION_SYNC");
        context.startService(i);
    }

    public void setListener(SyncStateListener listener) {
        this.listener = listener;
    }

    /**
     * Store the server's sync timestamp
     *
     * @param serviceTime new sync time
     */
    private void saveServerTime(String key, double serviceTime) {
        BasePreferences.getInstance().putDouble(key, serviceTime);
    }

    private double getStoredDouble(String key) {
        // Defaults to 0 for a key that has never been stored.
        return BasePreferences.getInstance().getDouble(key, 0);
    }

    public interface SyncStateListener {
        void onSyncInProgressChanged(boolean inProgress);
    }
}
