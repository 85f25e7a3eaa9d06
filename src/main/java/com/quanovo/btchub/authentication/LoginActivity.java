/*
 * Decides at launch whether to show the sign-in form or go straight to the signed-in app, with
 * LoginPreferences.isLogged as the test. A sign-in first goes through useServer, which stores the
 * mode and server and points ApiSession at the resulting base URL. It then takes either the SSO
 * dialog, answered in onActivityResult, or SignInTask, whose background step sets the login flags
 * only when handleAuthResponse accepts the response. Both paths meet in onSignedIn, which restores
 * app-wide state, starts push registration and the first sync, and opens the app through
 * showSignedInApp. When the intent carries a link, onSignedIn first waits for that sync to end.
 */
package com.quanovo.btchub.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.support.v7.app.AppCompatActivity;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.ApiSession;
import com.quanovo.btchub.api2.FileDownloader;
import com.quanovo.btchub.api2.apis.AuthAPI;
import com.quanovo.btchub.api2.apis.AuthApis;
import com.quanovo.btchub.api2.apis.UserApis;
import com.quanovo.btchub.common.crypto.CryptoManager;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.dialogs.ProgressHubDialog;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.network.RequestConfigurator;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.listeners.BackgroundSyncListener;
import com.quanovo.btchub.common.utils.AnalyticsController;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.fileviewer.SchemeProcessor;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.pushmessages.GcmRegistrationManager;
import com.quanovo.btchub.sync.SyncManager;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

/**
 * The launcher. Signed out it shows the sign-in form; signed in it forwards to ACTIVITY_TO_SHOW
 * (MainActivity when absent) with all extras, so FRAGMENT_TO_SHOW and FRAGMENT_ARGS reach it, or
 * hands an app link to SchemeProcessor.
 */
public class LoginActivity extends AppCompatActivity
{
    public static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Read in showSignedInApp as a fully qualified class name; a value that does not load as a
     * MainActivity subclass falls back to MainActivity.
     */
    private static final String EXTRA_ACTIVITY_TO_SHOW = "com.quanovo.android.btchub.ACTIVITY_TO_SHOW";

    private LoginFragment loginFragment;
    private ProgressHubDialog progressDialog;
    private SyncManager.SyncStateListener syncListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so that it applies to the window and the views
        // this activity creates.
        setTheme(R.style.Theme_TheHub);
        super.onCreate(savedInstanceState);

        // A signed-in user never sees the form: no layout is set, and showSignedInApp finishes the
        // activity.
        if (LoginPreferences.isLogged())
        {
            showSignedInApp();
            return;
        }

        setContentView(R.layout.act_login);

        // After a configuration change the fragment manager has already restored the fragment;
        // reusing it avoids adding a second LoginFragment to the container.
        loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (loginFragment == null)
        {
            loginFragment = new LoginFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, loginFragment).commit();
        }

        // A dialog is shown only when LogoutManager returns a non-null reason.
        String logoutReason = LogoutManager.getInstance().getLogoutReason(this);
        if (logoutReason != null)
        {
            AlertDialogs.activityMessageDialog(this, logoutReason, null).show();
        }

        DeviceUtils.checkDeviceEncryption(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes getIntent() in showSignedInApp read the new intent's link and extras,
        // not those of the launch that created the activity.
        setIntent(intent);
        if (LoginPreferences.isLogged())
        {
            showSignedInApp();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Detaching the listener set in onSignedIn keeps the end of the first sync from calling
        // showSignedInApp on a destroyed activity.
        dismissProgress();
        if (syncListener != null)
        {
            SyncManager.getInstance().setListener(null);
            syncListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // loginFragment stays null on the signed-in path, hence the null check; a true return from
        // cancelResetIfActive consumes Back.
        if (loginFragment != null && loginFragment.cancelResetIfActive())
        {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The managed configuration of the app; empty when there is none.
     */
    public Bundle getRestrictions()
    {
        Bundle restrictions = null;
        // UserManager.getApplicationRestrictions exists only from API 18, so older devices always
        // get an empty Bundle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
            restrictions = userManager.getApplicationRestrictions(getPackageName());
        }
        return restrictions != null ? restrictions : new Bundle();
    }

    /**
     * Modes 1 to 3 sign in to serverUrl. Mode 3 signs in through the SSO web dialog, the others
     * with the user name and password.
     */
    public void signInWithMode(int signInMode, String username, String password, String serverUrl)
    {
        // Without a connection nothing is stored, so the previous mode and server stay in effect.
        if (!DeviceUtils.checkInternetWithDialog(this)) return;

        useServer(signInMode, serverUrl);

        if (signInMode == 3)
        {
            SamlLoginDialogActivity.startLogin(this);
        }
        else
        {
            new SignInTask(signInMode, username, password).execute();
        }
    }

    public void requestPasswordReset(String username, int signInMode, String serverUrl)
    {
        if (!DeviceUtils.checkInternetWithDialog(this)) return;

        useServer(signInMode, serverUrl);
        new PasswordResetTask(username).execute();
    }

    public void loginDemoUser()
    {
        // Mode 1 is not 3, so this goes through SignInTask with the demo user, password and server
        // taken from string resources.
        signInWithMode(1, getString(R.string.demo_username), getString(R.string.demo_password), getString(R.string.demo_server_address));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The SSO dialog has already stored the auth and the logged-in flag.
        if (requestCode == 2 && resultCode == RESULT_OK && LoginPreferences.isLogged())
        {
            onSignedIn();
        }
    }

    private void useServer(int signInMode, String serverUrl)
    {
        ServerPreferences.setSigninMode(signInMode);
        // Mode 0 leaves the stored private server untouched; every other mode overwrites it with
        // serverUrl.
        if (signInMode != 0)
        {
            ServerPreferences.setPrivateServer(serverUrl);
        }
        // The base URL is read only after the mode and server are stored, so ApiSession gets what
        // getBaseUrl returns for the new settings.
        ApiSession.getInstance().setBaseUrl(ServerPreferences.getBaseUrl());
    }

    /**
     * Puts back what a sign-out cleared, registers for push, starts the first sync and opens the
     * app.
     */
    private void onSignedIn()
    {
        App.initDefaultPreferences();
        // The store is created, and the network listener added, only while App.preferenceStore is
        // null, so a later sign-in in the same process does not add the listener again.
        if (App.preferenceStore == null)
        {
            App.preferenceStore = new BackgroundSyncListener(App.getContext());
            App.addNetworkListener();
        }
        CryptoManager.getInstance().addListener(LogoutManager.getInstance());
        FileDownloader.setCancelled(false);

        GcmRegistrationManager.getInstance().checkAndRegister(this);
        SyncManager.startServiceSync(this, false);

        AnalyticsController.requireInstance()
                .getTracker()
                .send(new HitBuilders.EventBuilder()
                        .setCategory("User event")
                        .setAction("Sign in").build());

        if (getIntent().getData() != null)
        {
            // The link names content that the first sync brings in, so it is handed on when that sync ends.
            showProgress();
            // The listener removes itself at the first report that sync is no longer running, so
            // it fires once; showSignedInApp then sees the link and passes it to SchemeProcessor.
            syncListener = new SyncManager.SyncStateListener()
            {
                @Override
                public void onSyncInProgressChanged(boolean inProgress)
                {
                    if (!inProgress)
                    {
                        SyncManager.getInstance().setListener(null);
                        syncListener = null;
                        dismissProgress();
                        showSignedInApp();
                    }
                }
            };
            SyncManager.getInstance().setListener(syncListener);
            // Returning here keeps showSignedInApp from running before that sync ends.
            return;
        }
        showSignedInApp();
    }

    private void showSignedInApp()
    {
        // A link from the manifest's VIEW filters opens its own screen.
        if (getIntent().getData() != null)
        {
            // The activity finishes after handing the link on, so it does not stay beneath the
            // screen that opens.
            new SchemeProcessor(this, getIntent().getData(), -1).process();
            finish();
            return;
        }
        // The app's notifications name the screen to show; only MainActivity and its subclasses are taken.
        Class<?> activityClass = MainActivity.class;
        String activityName = getIntent().getStringExtra(EXTRA_ACTIVITY_TO_SHOW);
        if (activityName != null)
        {
            try
            {
                // Passing false loads the class without running its static initializers; a missing
                // class, or one outside MainActivity's hierarchy, is logged to Crashlytics, and
                // activityClass keeps MainActivity.
                activityClass = Class.forName(activityName, false, getClassLoader()).asSubclass(MainActivity.class);
            }
            catch (ClassNotFoundException | ClassCastException e)
            {
                Crashlytics.logException(e);
            }
        }

        Intent intent = new Intent(this, activityClass);
        // getExtras is null when the intent has no extras; otherwise every extra, ACTIVITY_TO_SHOW
        // included, is copied to the new intent.
        if (getIntent().getExtras() != null)
        {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }

    private void showProgress()
    {
        // Kept in progressDialog so that dismissProgress, which onDestroy also calls, can close
        // it.
        progressDialog = ProgressHubDialog.showProgressDialog(this, null, getString(R.string.please_wait), false);
    }

    private void dismissProgress()
    {
        // Does nothing to the dialog when none is showing, and clears the field in every case.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    private class SignInTask extends AsyncTask<Void, Void, ApiResponse2>
    {
        private final int signInMode;
        private final String username;
        private final String password;

        SignInTask(int signInMode, String username, String password)
        {
            this.signInMode = signInMode;
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute()
        {
            showProgress();
        }

        @Override
        protected ApiResponse2 doInBackground(Void... voids)
        {
            // The request is filled in this order: device defaults, client settings, then the
            // credentials together with the sign-in mode.
            AuthAPI authRequest = AuthApis.createPasswordGrantRequest();
            RequestConfigurator.applyDeviceDefaults(authRequest);
            RequestConfigurator.applyClientSettings(authRequest);
            RequestConfigurator.applyCredentials(authRequest, username, password, signInMode);

            ApiResponse2 response = authRequest.execute();

            // handleAuthResponse stores the tokens, the user and company ids and the configuration.
            if (SyncManager.getInstance().handleAuthResponse(response) != null)
            {
                // The user name and both flags are written only when handleAuthResponse returns
                // non-null; otherwise nothing is marked as signed in, and onPostExecute shows the
                // error.
                UserPreferences.setUsername(username);
                LoginPreferences.setLoggedIn(true);
                LoginPreferences.setAuthenticated(true);
            }
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse2 response)
        {
            dismissProgress();
            // The progress dialog is dismissed first; if the activity is finishing, no dialog or
            // navigation is started on it.
            if (isFinishing())
            {
                return;
            }
            // Success is judged by the stored flag rather than by the response, so it matches what
            // doInBackground wrote.
            if (LoginPreferences.isLogged())
            {
                onSignedIn();
            }
            else
            {
                ApiErrorHandler.showError(LoginActivity.this, response);
            }
        }
    }

    private class PasswordResetTask extends AsyncTask<Void, Void, ApiResponse2>
    {
        private final String username;

        PasswordResetTask(String username)
        {
            this.username = username;
        }

        @Override
        protected void onPreExecute()
        {
            showProgress();
        }

        @Override
        protected ApiResponse2 doInBackground(Void... voids)
        {
            return UserApis.forgotPassword(username).execute();
        }

        @Override
        protected void onPostExecute(ApiResponse2 response)
        {
            dismissProgress();
            if (isFinishing())
            {
                return;
            }
            if (response.isSuccess())
            {
                // The user name is formatted into the confirmation message, and the sign-in form
                // stays in place.
                AlertDialogs.activityMessageDialog(LoginActivity.this, getString(R.string.password_reset_sent, username), null).show();
            }
            else
            {
                ApiErrorHandler.showError(LoginActivity.this, response);
            }
        }
    }
}
