/*
 * Signs the user out and wipes local data through a lazily created singleton. logout runs
 * performLogout on the caller's thread. logoutWithProgress and the crypto onCleared callback run
 * performLogout in a LogoutTask, which may show a progress dialog and then always opens
 * EmptyActivity. performLogout can call the server logout, then stops downloads, notifications,
 * push registration, caches, the screen lock and the sync services. It then deletes the database,
 * clears preferences (keeping a few values in clear-only mode) and stores an optional reason,
 * which getLogoutReason reads once.
 */
package com.quanovo.btchub.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.annotations.models.HubAnnotationStore;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.AuthManager;
import com.quanovo.btchub.api2.FileDownloader;
import com.quanovo.btchub.api2.apis.HubAPI;
import com.quanovo.btchub.api2.apis.UserApis;
import com.quanovo.btchub.common.crypto.CryptoListener;
import com.quanovo.btchub.common.crypto.CryptoManager;
import com.quanovo.btchub.common.dialogs.ProgressDialogFragment;
import com.quanovo.btchub.common.dialogs.ProgressHubDialog;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.reporting.InteractionTracker;
import com.quanovo.btchub.common.utils.AnalyticsController;
import com.quanovo.btchub.common.utils.CrashReporter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.notifications.NotificationStore;
import com.quanovo.btchub.pushmessages.GcmRegistrationManager;
import com.quanovo.btchub.screenlock.ControlActivity;
import com.quanovo.btchub.screenlock.ControlApplication;
import com.quanovo.btchub.sync.SyncSchedulerService;
import com.quanovo.btchub.sync.UploadStoryIntentService;
import com.quanovo.btchub.sync.files.FileDownloaderService;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

public class LogoutManager implements CryptoListener {

    private static final String TAG = LogoutManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and then reused.
     */
    private static LogoutManager instance;

    public static LogoutManager getInstance() {
	    if (instance == null) {
	        instance = new LogoutManager();
	    }
	    return instance;
    }

    private LogoutManager() {

    }

    public void startLogoutActivity(Activity activity) {
        Intent intent = new Intent(activity, LogoutProgressDialogActivity.class);
        // The new-task flag starts the progress activity in its own task rather than stacking it
        // on the caller.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }


    /**
     * Runs every step on the calling thread, including the server request and a one-second sleep,
     * and does not navigate to EmptyActivity afterwards.
     */
    public void logout(final boolean clearDataWithoutLogout, String logoutReason, final Context context) {
       performLogout(clearDataWithoutLogout, logoutReason, context);
    }

    /**
     * The true flag only makes the task show progress UI; the task itself always runs a full
     * logout with the server call.
     */
    public void logoutWithProgress(Activity activity){
        final boolean clearDataWithoutLogout = true;
        final String logoutReason = null;
        logoutAsync(clearDataWithoutLogout, logoutReason, activity);
    }

    private void logoutAsync(final boolean clearDataWithoutLogout, final String logoutReason, final Context context){
        new LogoutTask(clearDataWithoutLogout, logoutReason, context).execute();
    }


    /**
     * Requires a FragmentActivity. It looks up any existing fragment by tag and reuses it, so a
     * repeated show does not create a second progress fragment.
     */
    private void toggleProgress(boolean show, final Context context) {

        final FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
        ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);

        if (show){
            if (progressDialogFragment == null){
                progressDialogFragment = ProgressDialogFragment.newInstanceWithMessage(R.string.signing_out);
            }
            progressDialogFragment.show(fragmentManager, ProgressDialogFragment.TAG);
        }else{
            if (progressDialogFragment != null){
               progressDialogFragment.dismiss();
            }
        }
    }

    /**
     * The application context is not an Activity, and clearData is false, so no progress UI
     * appears before EmptyActivity is opened.
     */
    @Override
    public void onCleared() {
        final boolean clearData = false;
        final String reason = null;
        logoutAsync(clearData, reason, App.getContext());
    }

    @Override
    public void onUnlocked() {
        // not needed
    }

    private class LogoutTask extends AsyncTask<Void, Void, ApiResponse2>{

        private final boolean clearData;
        private final String reason;
        private final Context context;

        /**
         * Used only when the context is a plain Activity rather than a FragmentActivity; the
         * FragmentActivity case uses toggleProgress instead.
         */
        private ProgressHubDialog progressDialog;

        public LogoutTask(final boolean clearData, final String reason, final Context context){
            this.clearData = clearData;
            this.reason = reason;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            if (clearData){
                if (context instanceof FragmentActivity){
                    toggleProgress(true, context);
                }else if (context instanceof Activity){
                    progressDialog = new ProgressHubDialog(context);
                    progressDialog.setMessage(context.getString(R.string.signing_out));
                    progressDialog.show();
                }
            }
        }

        @Override
        protected ApiResponse2 doInBackground(Void... voids) {
            // The task always passes false here, so clearData decides only whether progress is
            // shown, never whether the server logout is skipped.
            return performLogout(false, reason, context);
        }

        @Override
        protected void onPostExecute(ApiResponse2 apiResponse2) {
            // Dismissing can throw IllegalStateException once the activity has saved its state.
            // That exception is logged and ignored so navigation below still happens.
            try {
                if (clearData){
                    if (context instanceof FragmentActivity){
                        toggleProgress(false, context);
                    }else if (context instanceof Activity){
                        progressDialog.dismiss();
                    }
                }
            } catch (IllegalStateException exs) {
                Log.d(TAG, "catch IllegalStateException, user pressed logout and left app with home btn, msg:" + exs.getLocalizedMessage());
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }

            // The response is a default success unless the server logout ran, and navigation
            // happens whether or not it succeeded.
            if (!apiResponse2.isSuccess()) {
                CrashReporter.logError(TAG, apiResponse2.getBody());
            }
            goToEmptyActivity(context);
        }
    }

    /**
     * The work is split into two try blocks, so a failure in the teardown steps still lets the
     * database and preferences be cleared. The returned response is a default success unless the
     * server logout ran.
     */
    private ApiResponse2 performLogout(final boolean clearDataWithoutLogout, final String logoutReason, final Context context) {
        Crashlytics.setBool("logout", true);
        Crashlytics.setBool("clearWithoutLogout", clearDataWithoutLogout);
        ApiResponse2 logoutResponse = ApiResponse2.ofSuccess();

        try {
            // Detaches this manager from crypto callbacks before the teardown starts.
            CryptoManager.getInstance().removeListener(LogoutManager.this);

            if (!clearDataWithoutLogout) {
                if (LoginPreferences.isLogged()) {
                    // The server logout runs only for a full logout of a signed-in user. The local
                    // logged-in flag is cleared afterwards even if the request failed.
                    logoutResponse = UserApis.logout().setString(HubAPI.API_FIELD.MAC, DeviceUtils.getMacAddress()).execute();
                    LoginPreferences.setLoggedIn(false);
                }
            }

            FileDownloader.setCancelled(true);

            cancelNotifications(context);

            GcmRegistrationManager.unregister();

            FileUtils.clearAllCaches();

            // An Activity reaches the screen lock through its Application cast to
            // ControlApplication; the next check covers a context that is the application itself.
            if (context instanceof Activity) {
                ControlApplication app = (ControlApplication) ((Activity)context).getApplication();
                app.disableScreenLock(true);
            }
            if (context instanceof ControlApplication) {
                ((ControlApplication) context).disableScreenLock(true);
            }
            // Pending interaction data is uploaded only on a full logout.
            if (!clearDataWithoutLogout) {
                InteractionTracker.uploadPending();
            }

            FileDownloaderService.stop();
            UploadStoryIntentService.stop();
            SyncSchedulerService.stop();

            // Resets the in-memory singletons and listeners that still refer to the old session.
            clearAppState();

            // An interrupt during this pause lands in the catch below, and the database and
            // preference phase still runs.
            Thread.sleep(1000);

        } catch (Throwable ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

        try {
            context.deleteDatabase("btchub.db");

            // The four values are read before the clear and written back after it; reading them
            // afterwards would return defaults.
            if (clearDataWithoutLogout) {
                // keep the refresh token, login flag and server settings across the clear
                String loggedUserToken = AuthManager.getRefreshToken();
                boolean isLoggedIn = LoginPreferences.isLogged();
                String privateServerUrl = ServerPreferences.getPrivateServer();
                int signinMode = ServerPreferences.getSigninMode();

                BasePreferences.getInstance().clear();

                AuthManager.setRefreshToken(loggedUserToken);
                LoginPreferences.setLoggedIn(isLoggedIn);
                ServerPreferences.setPrivateServer(privateServerUrl);
                ServerPreferences.setSigninMode(signinMode);
            } else {
                //Google Analytics Logout event
                AnalyticsController.requireInstance()
                        .getTracker()
                        .send(new HitBuilders.EventBuilder()
                                .setCategory("User event")
                                .setAction("Sign out").build());

                // On a full logout every preference goes, and the stored crypto password is
                // cleared as well.
                BasePreferences.getInstance().clear();
                CryptoManager.getInstance().clearPassword();

            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }


        // The reason is written after the preferences are cleared, so that clear cannot remove it;
        // commit writes it synchronously.
        if (logoutReason != null){
            SharedPreferences preferences = context.getSharedPreferences(LOGOUT_REASON_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_LOGOUT_REASON_TEXT, logoutReason);
            editor.commit();
        }

        return logoutResponse;
    }


    private static final String LOGOUT_REASON_PREF_NAME = "logout_reason";
    private static final String KEY_LOGOUT_REASON_TEXT = "key_logout_reason_text";

    /**
     * Reads the reason once and removes it, so a second call returns null until another logout
     * stores a new reason.
     */
    public String getLogoutReason(final Context context){
        SharedPreferences preferences = context.getSharedPreferences(LOGOUT_REASON_PREF_NAME, Context.MODE_PRIVATE);
        String reason = preferences.getString(KEY_LOGOUT_REASON_TEXT, null);
        preferences.edit().remove(KEY_LOGOUT_REASON_TEXT).commit();
        return reason;
    }

    /**
     * Clears in-memory state only; the persistent data is handled in performLogout.
     */
    private void clearAppState(){
        App.removeListener(App.networkListener);
        App.preferenceStore = null;
        HubAnnotationStore.clearInstance();
        NotificationStore.resetInstance();
    }

    /**
     * NEW_TASK lets a non-activity context such as the application start this activity. Together
     * with CLEAR_TASK it replaces the current task, so Back cannot return to signed-in screens.
     * NO_HISTORY and EXCLUDE_FROM_RECENTS keep EmptyActivity out of the back stack and the recents
     * list.
     */
    public void goToEmptyActivity(final Context context) {
        Intent intent = new Intent(context, EmptyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // A ControlActivity passed in is finished explicitly as well.
        if (context instanceof  ControlActivity){
            ((ControlActivity)context).finish();
        }
    }

    public void cancelNotifications(final Context context){
        // Removes every notification this app has posted.
        NotificationManagerCompat.from(context).cancelAll();
    }

}
