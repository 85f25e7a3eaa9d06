/*
 * startIfLocked opens this dialog over the app only for a logged-in user. OK checks connectivity
 * and a non-empty password, then PasswordCheckTask sends a password-grant request for the stored
 * username and sign-in mode in the background, saving the parsed auth on success. The remaining
 * attempts are stored under KEY_LOGIN_ATTEMPTS in BasePreferences, so the count survives the
 * dialog being closed and reopened. Success resets the count to three, and failing on the last
 * attempt starts logout instead. Back presses and outside touches are ignored, so the only ways
 * out are a correct password or logout.
 */
package com.quanovo.btchub.authentication;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.AuthManager;
import com.quanovo.btchub.api2.apis.AuthAPI;
import com.quanovo.btchub.api2.apis.AuthApis;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.network.RequestConfigurator;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.screenlock.ControlActivity;

/**
 * Displays dialog with password input field.
 * Verifies entered password with an auth request for the saved user name.
 */
public class PasswordCheckDialogActivity extends ControlActivity
{
    public static final String TAG = PasswordCheckDialogActivity.class.getSimpleName();

    /**
     * Preference key for the persisted number of remaining attempts.
     */
    private static final String KEY_LOGIN_ATTEMPTS = "login_attempts";

    /**
     * Both the count restored after a success and the value used when nothing is stored yet.
     */
    private static final int DEFAULT_LOGIN_ATTEMPTS = 3;

    private TextView loginLabel;
    private TextView attemptsLabel;

    private EditText passwordField;

    private Button logoutButton;
    private Button okButton;
    private ProgressBar progressBar;

    private View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.btn_ok:
                    attemptLogin();
                    break;

                case R.id.btn_logout:
                    LogoutManager.getInstance().startLogoutActivity(PasswordCheckDialogActivity.this);
                    break;

                default:
                    // Only the OK and logout buttons get this listener, so any other id means a
                    // wiring error.
                    throw new IllegalArgumentException("Unknown view id");
            }
        }
    };

    private void attemptLogin()
    {
        // Returns early when the helper reports no connection, before the password is checked.
        if(!DeviceUtils.checkInternetWithDialog(this)) return;
        if(!validatePassword()) return;

        // A new task each time, since an AsyncTask instance can be executed only once.
        new PasswordCheckTask().execute();
    }

    /**
     * Written on the UI thread by validatePassword and read by the task's doInBackground.
     */
    private String mPassword;

    private boolean validatePassword()
    {
        // Reset errors.
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        mPassword = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password
        if (TextUtils.isEmpty(mPassword))
        {
            passwordField.setError(getString(R.string.this_field_is_required));
            focusView = passwordField;
            cancel = true;
        }

        if (cancel)
        {
            // There was an error; don't attempt login and focus the first form field with an error.
            focusView.requestFocus();
        }

        return !cancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);

        setContentView(R.layout.act_password_check);

        bindViews();

        logoutButton.setOnClickListener(buttonClickListener);
        okButton.setOnClickListener(buttonClickListener);

        String userName = UserPreferences.getUsername();
        loginLabel.setText(userName);

        // Shows the stored count, so a reopened dialog continues the earlier countdown.
        updateAttemptsLabel();
    }

    private void updateAttemptsLabel()
    {
        int attempts = getLoginAttempts();
        // attempts is passed twice: once to pick the plural form and once as the format argument.
        String checkAttemptsLabel = getResources().getQuantityString(R.plurals.n_attempts_left, attempts, attempts);
        attemptsLabel.setText(checkAttemptsLabel);
    }

    private void bindViews()
    {
        ColorTinter tinter = ColorTinter.getInstance();

        findViewById(R.id.view_color_bar).setBackgroundColor(tinter.getAccentColor());

        loginLabel = (TextView) findViewById(R.id.textView_password_check_login);
        attemptsLabel = (TextView) findViewById(R.id.textView_password_check_attempts);

        passwordField = (EditText) findViewById(R.id.editText_password);
        tinter.tintEditText(passwordField);

        logoutButton = (Button) findViewById(R.id.btn_logout);
        okButton = (Button) findViewById(R.id.btn_ok);

        progressBar = (ProgressBar) findViewById(com.quanovo.btcoffice.R.id.progressBar);
    }

    @Override
    public void onBackPressed() { }

    /**
     * Hiding both buttons while the request runs prevents starting a second task or logging out
     * mid-check.
     */
    private void setBusy(boolean busy)
    {
        logoutButton.setVisibility(busy ? View.GONE :  View.VISIBLE);
        okButton.setVisibility(busy ? View.GONE :  View.VISIBLE);
        progressBar.setVisibility(busy ? View.VISIBLE :  View.GONE);

        passwordField.setEnabled(!busy);
    }

    private class PasswordCheckTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            AuthAPI authRequest = AuthApis.createPasswordGrantRequest()
                    .withSinceTime(10e15);

            RequestConfigurator.applyDeviceDefaults(authRequest);
            RequestConfigurator.applyClientSettings(authRequest);

            // Credentials use the saved username and sign-in mode, with only the password taken
            // from the field.
            RequestConfigurator.applyCredentials(authRequest, UserPreferences.getUsername(), mPassword, ServerPreferences.getSigninMode());

            ApiResponse2 response = authRequest.execute();

            boolean success = response.isSuccess();

            if (success)
            {
                // The parsed auth is stored only for a successful response, and the Boolean then
                // drives onPostExecute.
                AuthManager.saveAuth(JsonParser2.parseAuth(response.getBody()));
            }
            return success;
        }

        @Override
        protected void onPreExecute()
        {
            setBusy(true);
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            if (success)
            {
                // A correct password restores the full three attempts for the next lock.
                setLoginAttempts(DEFAULT_LOGIN_ATTEMPTS);

                LoginPreferences.setAuthenticated(true);

                finish();
            }
            else
            {
                int attempts = getLoginAttempts();
                // Example: the stored count starts at 3. The first failure leaves 2 and the second
                // leaves 1; on the third failure the count is 1, so logout starts instead of a
                // decrement.
                if (attempts > 1)
                {
                    attempts--;
                    setLoginAttempts(attempts);

                    updateAttemptsLabel();
                    setBusy(false);
                }
                else
                {
                    LogoutManager.getInstance().startLogoutActivity(PasswordCheckDialogActivity.this);
                }
            }
        }
    }

    /*
        Static methods
    */

    private static int getLoginAttempts()
    {
        // Falls back to DEFAULT_LOGIN_ATTEMPTS when no count has been stored.
        return BasePreferences.getInstance().getInt(KEY_LOGIN_ATTEMPTS, DEFAULT_LOGIN_ATTEMPTS);
    }

    private static void setLoginAttempts(int value)
    {
        BasePreferences.getInstance().storeInt(KEY_LOGIN_ATTEMPTS, value);
    }

    public static void startIfLocked()
    {
        // Does nothing unless a user is logged in.
        if(!LoginPreferences.isLogged()) return;

        Intent intent = new Intent(App.getContext(), PasswordCheckDialogActivity.class);
        // NEW_TASK is required when starting an activity from the application context. SINGLE_TOP
        // reuses the dialog if it is already on top instead of stacking a copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);
    }
}
