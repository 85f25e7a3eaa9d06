/*
 * Opens a password-protected story: it asks for the password in a dialog, or for SAML sign-in,
 * then loads the story in the background, syncs it and opens it. onCreate picks the path. The
 * dialog's OK button starts StoryPasswordTask with the typed password, while a SAML result arrives
 * in onActivityResult and starts the task with the ready response and no password. The task
 * fetches the story when it has no response, then parses and syncs it and queues file downloads
 * within the size cap for the current network. On the main thread it then opens the story or shows
 * an error.
 */
package com.quanovo.btchub.authentication;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.HubAPI;
import com.quanovo.btchub.api2.apis.StoryApis;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.dialogs.HubAlertDialog;
import com.quanovo.btchub.common.dialogs.ProgressHubDialog;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.story.StoryOpener;
import com.quanovo.btchub.sync.GetStructureSync;
import com.quanovo.btchub.sync.SyncException;
import com.crashlytics.android.Crashlytics;

public class AskStoryPasswordActivity extends Activity implements TintChangeListener
{
    public static final String TAG = AskStoryPasswordActivity.class.getSimpleName();

    /**
     * Set only when the password dialog is built, so it stays null on the SAML path.
     */
    EditText passwordField;

    /**
     * Story id from the "_id" extra, or 0 when the extra is missing; both paths send it as
     * PERM_ID.
     */
    int storyId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The background is made transparent because no content view is set, so only the dialogs
        // show over the previous screen.
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.transparent));

        storyId = getIntent().getIntExtra("_id", 0);

        // Sign-in mode 3 goes through the SAML login flow
        if (ServerPreferences.getSigninMode() != 3)
            showPasswordDialog();
        else {
            // Hands SAML login a ready get-story request for this story; its response comes back
            // through onActivityResult.
            SamlLoginDialogActivity.startLoginForResponse(StoryApis.getStory().setInt(HubAPI.API_FIELD.PERM_ID, storyId), this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so tint changes reach the password field only
        // while the activity is visible.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes through the SAML handler first. A successful login starts the task
        // with the response, so no second request is made.
        SamlLoginDialogActivity.handleLoginResult(requestCode, resultCode, data, new SamlLoginDialogActivity.LoginCallback() {
            @Override
            public void onSuccess(ApiResponse2 response) {
                new StoryPasswordTask(storyId, null).execute(response);
            }

            @Override
            public void failed(Exception e) {
                Toast.makeText(AskStoryPasswordActivity.this, R.string.error_occurred, Toast.LENGTH_LONG).show();
            }
        });
        // 555 is the request code that onResult passes to openStoryContent, so coming back from
        // the opened story closes this activity too.
        if (requestCode == 555)
        {
            AskStoryPasswordActivity.this.finish();
        }
    }

    @Override
    public void onTintChanged()
    {
        ColorTinter.getInstance().tintEditText(passwordField);
    }

    /**
     * Without this, backing out of the password dialog would leave an empty transparent activity
     * on screen.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // When the user cancels the dialog, also finish this activity
            AskStoryPasswordActivity.this.finish();
        }
    };

    private void showPasswordDialog()
    {
        // The layout is inflated into a plain LinearLayout that becomes the dialog view, so
        // findViewById on it reaches the password field.
        final LinearLayout dialogView = new LinearLayout(this);
        ViewUtils.withTheme(this, getLayoutInflater()).inflate(R.layout.view_password_dialog, dialogView);

        HubAlertDialog dialog = new HubAlertDialog(this);
        dialog.setView(dialogView);

        passwordField = (EditText) dialogView.findViewById(R.id.editText_password);
        dialog.setTitle(R.string.protected_Story);
        dialog.setMessage(R.string.insert_password);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int position) {
                // Reads the field at click time, so the text typed last is the text that is used.
                TextView v = (TextView) dialogView.findViewById(R.id.editText_password);

                String password = v.getText().toString();

                // Starts the task only when the connectivity check passes.
                if(DeviceUtils.checkInternetWithDialog(AskStoryPasswordActivity.this))
                {
                    new StoryPasswordTask(storyId, password).execute();
                }
            }
        });
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with App.endActivity in onStop.
        App.beginActivity();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
        App.endActivity();
    }

    /**
     * Passed to the error dialogs, so dismissing them closes this activity.
     */
    private Runnable finishRunnable = new Runnable()
    {
        public void run()
        {
            AskStoryPasswordActivity.this.finish();
        }
    };

    /**
     * Runs the story load off the main thread with a progress dialog around it; an ApiResponse2
     * argument takes the place of the network request.
     */
    class StoryPasswordTask extends AsyncTask<ApiResponse2, Void, ApiResponse2>
    {
        private ProgressHubDialog progressDialog;

        /**
         * Taken at construction; the SAML path passes a null password because its response is
         * already loaded.
         */
        private int storyId;

        private String password;

        public StoryPasswordTask(int storyId, String password)
        {
            super();

            this.storyId = storyId;
            this.password = password;
        }

        @Override
        protected ApiResponse2 doInBackground(ApiResponse2... apiResponse2s)
        {
            return loadStory(apiResponse2s);
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressHubDialog(AskStoryPasswordActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            // Not cancelable, so the listener below runs only if the dialog is cancelled in code.
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    StoryPasswordTask.this.cancel(true);
                    DeviceUtils.showToast(AskStoryPasswordActivity.this, "Cancelled story opening");
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onCancelled(ApiResponse2 v)
        {
            // Only closes the progress dialog; the activity stays open.
            onCancelledResult(v);
        }

        protected void onCancelledResult(ApiResponse2 response)
        {
            dismiss();
        }

        @Override
        protected void onPostExecute(ApiResponse2 v)
        {
            onResult(v);
        }

        protected void onResult(ApiResponse2 response)
        {

            // On success the story is opened with request code 555; if the opener reports it could
            // not open the story, the activity finishes at once.
            if(response != null && response.isSuccess())
            {
                StoryOpener opener = new StoryOpener(storyId, AskStoryPasswordActivity.this);
                if (opener.openStoryContent(555) == false)
                {
                    finish();
                }
            }
            else
            {
                // loadStory gives null when the story could not be stored
                if (response == null)
                {
                    AlertDialogs.activityMessageDialog(AskStoryPasswordActivity.this, getString(R.string.error_occurred), finishRunnable).show();
                }
                // codes 5 and 7 mean the password was wrong
                else if (response.getCode() == 5 || response.getCode() == 7)
                {
                    HubAlertDialog dialog = AlertDialogs.activityMessageDialog(AskStoryPasswordActivity.this, getString(R.string.password_wrong), finishRunnable);
                    dialog.setTitle(R.string.protected_Story);
                    dialog.show();

                } else {
                    ApiErrorHandler.showError(AskStoryPasswordActivity.this, response);
                }
            }

            // Runs after every branch, so the progress dialog never stays up.
            dismiss();
        }

        protected ApiResponse2 loadStory(ApiResponse2... apiResponse2s)
        {
            try
            {
                ApiResponse2 response;

                // No response was given, as on the password path, so the story is fetched with the
                // typed password.
                if (apiResponse2s == null || apiResponse2s.length == 0 || apiResponse2s[0] == null)
                {
                    // Build a get story request
                    response = StoryApis.getStory()
                            .setInt(HubAPI.API_FIELD.PERM_ID, this.storyId)
                            .setString(HubAPI.API_FIELD.PASSWORD, password)
                            .execute();
                }
                else {
                    response = apiResponse2s[0];
                }

                // A failed response is returned unchanged, and onResult reads its code.
                if (response.isSuccess())
                {
                    Story story = JsonParser2.parseStory(response.getBody());

                    // Sync this story just like story sync
                    (new GetStructureSync()).syncStory(story);

                    // After the story is loaded, sync the files if the user has set `background file sync` and the file is
                    // within download threshold if the user is in this story.

                    long downloadSizeCap = ConfigurationBundlePreferenceContainer.getInstance().getDownloadLimit(DeviceUtils.getActiveNetworkType(App.getContext()));

                    // Downloads are queued only when background file sync is on; the story itself
                    // is synced either way.
                    if(GeneralPreferences.isFileBackgroundSync())
                    {
                        // Background file download is on, check each file size and enqueue if within limits
                        for(HubFile file : story.getFiles())
                        {
                            // Check file size
                            long fileSize = file.length();
                            // The test is strict: with a 10 MB cap a 4 MB file is queued, but a
                            // file of exactly 10 MB is not.
                            if(fileSize < downloadSizeCap)
                            {
                                // Download if the file is below the size cap set by the user
                                if(file.getId() > 0 && DeviceUtils.isNetworkAvailable(App.getContext()))
                                {
                                    HubFileOpener.enqueueDownload(file);
                                }
                            }
                        }
                    }


                }

                return response;
            }
            catch (SyncException e)
            {
                // Prints the cause and sends it to Crashlytics, together with the sync failure
                // message.
                while (e != null)
                {
                    SyncException s = e;
                    e = null;

                    Throwable t = s.getCause();
                    t.printStackTrace();
                    Crashlytics.setString("SyncException", s.getMessage());
                    Crashlytics.logException(t);
                }
                // A null result makes onResult show the general error and then finish the
                // activity.
                return null;
            }
        }

        private void dismiss()
        {
            // Guards against a dialog that is missing or already hidden.
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    }
}
