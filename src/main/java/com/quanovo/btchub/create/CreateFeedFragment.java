/*
 * Shows a dialog form for adding an RSS feed from a title and a URL. The create button checks
 * connectivity and that both fields are filled, then runs a CreateFeedTask. The task shows a
 * cancellable progress dialog and calls FeedApis off the main thread; on success it toasts,
 * dismisses the form and starts a sync. The tint listener is registered only between onStart and
 * onStop, and onTintChanged retints the label and both fields.
 */
package com.quanovo.btchub.create;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.FeedApis;
import com.quanovo.btchub.common.dialogs.ProgressHubDialog;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.common.views.EditTextFixed;
import com.quanovo.btchub.sync.SyncManager;

public class CreateFeedFragment extends DialogFragment implements TintChangeListener
{

    /**
     * Host activity captured in onCreate; used for the connectivity toast and, from the task's
     * result handler, for the sync start.
     */
    private Context mContext;
    private EditTextFixed titleField;
    private EditTextFixed urlField;
    private TextView entityLabel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Removed again in onStop, so tint callbacks arrive only while the views exist.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = ViewUtils.withTheme(getActivity(), inflater).inflate(R.layout.frag_create_newfeed, container, false);
        initViews(view);

        return view;
    }


    @Override
    public void onTintChanged()
    {
        final ColorTinter colorTinter = ColorTinter.getInstance();
        colorTinter.tintTextAll(entityLabel);
        colorTinter.tintEditText(titleField);
        colorTinter.tintEditText(urlField);
    }
    private void initViews(View view)
    {
        entityLabel = (TextView) view.findViewById(R.id.textView1);
        titleField = (EditTextFixed) view.findViewById(R.id.editText_title);
        urlField =  (EditTextFixed) view.findViewById(R.id.editText_url);

        Button btnCreate = (Button) view.findViewById(R.id.button_create);
        btnCreate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both errors are cleared first, so only a field that fails this attempt shows
                // one.
                titleField.setError(null);
                urlField.setError(null);
                if(!DeviceUtils.checkInternetWithToast(mContext))
                {
                    return;
                }

                String title = titleField.getText().toString();
                String url = urlField.getText().toString();

                // The title is checked before the URL, so with both empty only the title shows an
                // error and takes focus.
                if (TextUtils.isEmpty(title))
                {
                    titleField.setError(getString(R.string.this_field_is_required));
                    titleField.requestFocus();
                }
                else if(TextUtils.isEmpty(url))
                {
                    urlField.setError(getString(R.string.this_field_is_required));
                    urlField.requestFocus();
                }
                else
                {
                    // The cast in doInBackground needs a String[] here: AsyncTask hands the array
                    // given to execute to doInBackground, and execute() with no arguments on this
                    // raw type would pass an Object[] that fails the cast.
                    new CreateFeedTask(title, url).execute(new String[0]);
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the content is set, so this is done on the
        // freshly created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * One-shot AsyncTask holding the values read at click time; with raw types the ApiResponse2
     * result travels as Object.
     */
    public class CreateFeedTask extends AsyncTask
    {
        private String title;
        private String url;
        private ProgressHubDialog progressDialog;

        public CreateFeedTask(String title, String url)
        {
            this.title = title;
            this.url = url;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the main thread, so the progress dialog is up before the request starts.
            setProgressShown(true, this);
        }

        protected ApiResponse2 createFeed(String...params)
        {
            // Runs on the background thread and sends the title and URL as typed; params is not
            // read.
            return FeedApis.createNewFeed(title, url).execute();
        }

        /**
         * Called on the main thread from onPostExecute; not reached after a cancel, since
         * AsyncTask then calls onCancelled.
         */
        protected void handleResult(ApiResponse2 response)
        {
            super.onPostExecute(response);
            // Recreated meanwhile: the new screen shows the dialog again, and this one is gone.
            if (!isAdded())
            {
                return;
            }
            // Closes the dialog opened in onPreExecute through the shared progressDialog field.
            setProgressShown(false, this);

            if(response.isSuccess())
            {
                DeviceUtils.showToast(getActivity(), R.string.rss_feed_created);
                CreateFeedFragment.this.dismissAllowingStateLoss();
                SyncManager.startServiceSync(mContext, false);
            }
            else
            {
                // On failure the form stays open with its input for another try.
                ApiErrorHandler.showError(getActivity(), response);
            }
        }

        private void setProgressShown(boolean shown, final CreateFeedTask task)
        {
            if (shown)
            {
                progressDialog = ProgressHubDialog.showProgressDialog(getActivity(), null, getString(R.string.uploading), true);
                // Touching outside does not close it; only the back key, handled below, can cancel
                // it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Interrupts the request and skips handleResult, leaving the form open.
                        task.cancel(true);
                    }
                });

                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
                    {
                        // Back becomes a dialog cancel, which fires the cancel listener above;
                        // returning true consumes the key.
                        if(keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            progressDialog.cancel();
                            return true;
                        }

                        return false;
                    }
                });
            }
            else
            {
                progressDialog.dismiss();
            }

        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return createFeed((String[])params);
        }

        @Override
        protected void onPostExecute(Object apiResponse2)
        {
            handleResult((ApiResponse2) apiResponse2);
        }
    }
}
