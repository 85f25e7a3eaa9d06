/*
 * Collects the current password and a new one typed twice, checks them locally, and sends the
 * change on a background task. A tap on OK runs the connectivity check and validateInput, then
 * starts a ChangePasswordTask built from the field texts. While the task runs, the button is
 * swapped for a progress bar. Only a successful response clears the forced-change flag and closes
 * the activity. Any other response goes to ApiErrorHandler, and the form stays open for another
 * try.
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

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.UserApis;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.screenlock.ControlActivity;

/**
 * Dialog the server asks for when the password must be changed: the current password and the new
 * one twice. It stays until the change succeeds.
 */
public class ChangePasswordDialogActivity extends ControlActivity
{
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private Button okButton;
    private ProgressBar progressBar;

    public static void launch()
    {
        // Launched from the application context rather than an activity, hence
        // FLAG_ACTIVITY_NEW_TASK; FLAG_ACTIVITY_SINGLE_TOP avoids stacking a second copy over one
        // already on top.
        Intent intent = new Intent(App.getContext(), ChangePasswordDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Together with the empty onBackPressed, this leaves a successful change as the only way
        // this dialog closes itself.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.act_change_password);

        oldPasswordField = (EditText) findViewById(R.id.editText_old_password);
        newPasswordField = (EditText) findViewById(R.id.editText_new_password);
        confirmPasswordField = (EditText) findViewById(R.id.editText_confirm_password);
        okButton = (Button) findViewById(R.id.btn_ok);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        ColorTinter tinter = ColorTinter.getInstance();
        tinter.tintEditText(oldPasswordField);
        tinter.tintEditText(newPasswordField);
        tinter.tintEditText(confirmPasswordField);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The && short-circuits: without a connection nothing is validated, and a failed
                // validation starts no task.
                if (DeviceUtils.checkInternetWithDialog(ChangePasswordDialogActivity.this) && validateInput())
                {
                    new ChangePasswordTask(oldPasswordField.getText().toString(), newPasswordField.getText().toString()).execute();
                }
            }
        });
    }

    @Override
    public void onBackPressed() { }

    private boolean validateInput()
    {
        EditText[] fields = {oldPasswordField, newPasswordField, confirmPasswordField};
        for (EditText field : fields)
        {
            // Errors from an earlier tap are cleared as the loop goes, and it returns at the first
            // empty field; with the new password empty, that field is marked and focused, and the
            // confirm field is not checked.
            field.setError(null);
            if (TextUtils.isEmpty(field.getText()))
            {
                field.setError(getString(R.string.this_field_is_required));
                field.requestFocus();
                return false;
            }
        }
        // Reached only when all three fields are filled; the comparison is exact, so "abc" and
        // "abc " differ, and the error goes on the confirm field.
        if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()))
        {
            confirmPasswordField.setError(getString(R.string.passwords_do_not_match));
            confirmPasswordField.requestFocus();
            return false;
        }
        return true;
    }

    private void setBusy(boolean busy)
    {
        // Hiding the button while busy keeps a second tap from starting another task before the
        // first ends.
        okButton.setVisibility(busy ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private class ChangePasswordTask extends AsyncTask<Void, Void, ApiResponse2>
    {
        private final String oldPassword;
        private final String newPassword;

        ChangePasswordTask(String oldPassword, String newPassword)
        {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        @Override
        protected void onPreExecute()
        {
            setBusy(true);
        }

        @Override
        protected ApiResponse2 doInBackground(Void... voids)
        {
            return UserApis.changePassword(oldPassword, newPassword).execute();
        }

        @Override
        protected void onPostExecute(ApiResponse2 response)
        {
            // The button returns in both outcomes, so a failed change can be retried.
            setBusy(false);
            if (response.isSuccess())
            {
                // On failure this flag stays set and the activity stays open.
                UserPreferences.setForcePasswordChangeRequested(false);
                DeviceUtils.showToast(ChangePasswordDialogActivity.this, R.string.password_changed);
                finish();
            }
            else
            {
                ApiErrorHandler.showError(ChangePasswordDialogActivity.this, response);
            }
        }
    }
}
