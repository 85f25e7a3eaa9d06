/*
 * Shows a dialog form for creating a channel from a title, an optional description, a tab picked
 * from the locally stored personal tabs, and an optional feature image chosen through
 * ImageLibraryActivity. Views are bound in onCreateView and the spinner is then filled from
 * HubDataAccess. The selected tab id and the picked file id are kept in fields that the create
 * button copies into a CreateChannelTask. The task shows a cancellable progress dialog and calls
 * ChannelAPI off the main thread; on success it toasts, dismisses the form and starts a sync. Tint
 * and custom-name listeners are registered only between onStart and onStop.
 */
package com.quanovo.btchub.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.ChannelAPI;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.dialogs.ProgressHubDialog;
import com.quanovo.btchub.common.models.HubTab;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners.HeaderRefreshListener;
import com.quanovo.btchub.common.preferences.PreferenceListeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.tint.TextArrayAdapter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.common.views.EditTextFixed;
import com.quanovo.btchub.storyedit.ImageLibraryActivity;
import com.quanovo.btchub.sync.SyncManager;

import java.util.List;

public class CreateChannelFragment extends DialogFragment implements HeaderRefreshListener, TintChangeListener
{

    /**
     * Host activity captured in onCreate; used for toasts, the spinner adapter, the picker intent
     * and the sync start, including from the task's result handler after its isAdded check.
     */
    private Context mContext;
    private EditTextFixed titleField;
    private EditTextFixed descriptionField;
    private Spinner spinner;
    /**
     * Id of the selected personal tab. It stays -1 until the spinner reports a selection; with no
     * personal tabs that never happens, so the task is then sent -1.
     */
    private int tabId = -1;
    /**
     * Id of the feature image picked in onActivityResult; -1 means no image was chosen.
     */
    private int fileId = -1;
    private TextView entityLabel;
    /**
     * Created only when personal tabs exist, so it can be null when onTintChanged runs.
     */
    private TextArrayAdapter<String> spinnerAdapter;
    private ImageView featureImage;
    private TextView addImageLabel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = ViewUtils.withTheme(getActivity(), inflater).inflate(R.layout.frag_create_channel, container, false);

        // initViews must run first, because loadTabs uses the spinner field that initViews
        // assigns.
        initViews(view);
        loadTabs();

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered here and removed in onStop, so the shared container calls back only while the
        // fragment is started and its views exist.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
        ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);

    }

    @Override
    public void onStop()
    {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
        ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);
    }

    @Override
    public void refreshHeaders()
    {
        // Formats personal_entity with the configured channel name, so the label follows a renamed
        // channel entity.
        entityLabel.setText(getString(R.string.personal_entity, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getChannel()));
    }

    private void loadTabs()
    {
        final List<HubTab> tabs = HubDataAccess.getInstance().getPersonalTabs();

        // With no personal tabs the spinner gets no adapter and no listener; the user is told by
        // toast, but the form stays open.
        if (tabs.isEmpty())
        {
            DeviceUtils.showToast(mContext, getString(R.string.no_personal_entity_available_create,
                    ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getTab(),
                    ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getChannel()));
        }
        else
        {

            // One display name per tab, in the same order as tabs, so a spinner position indexes
            // straight into the list.
            String[] items = new String[tabs.size()];
            for (int i = 0; i < tabs.size(); i++)
            {
                items[i] = tabs.get(i).getName();
            }

            if(items.length != 0)
            {

                spinnerAdapter = new TextArrayAdapter<String>(mContext, R.layout.item_spinner, items);
                spinnerAdapter.setDropDownViewResource(R.layout.item_dropdown_spinner);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id)
                    {
                        // E.g. picking the second entry (pos 1) stores tabs.get(1).getId(); tabs
                        // is captured as final, so the listener reads the same list the names came
                        // from.
                        tabId = tabs.get(pos).getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {
                        //Nothing to do
                    }
                });

                spinner.setAdapter(spinnerAdapter);
            }
        }
    }

    @Override
    public void onTintChanged()
    {
        final ColorTinter colorTinter = ColorTinter.getInstance();
        colorTinter.tintTextAll(entityLabel);
        colorTinter.tintEditText(titleField);
        colorTinter.tintEditText(descriptionField);
        colorTinter.tintSpinner(spinner);

        // Redraws the spinner rows after the tint change; skipped when loadTabs built no adapter.
        if(spinnerAdapter != null)
        {
            spinnerAdapter.notifyDataSetChanged();
        }
    }

    private void initViews(View view)
    {
        entityLabel = (TextView) view.findViewById(R.id.textView1);
        titleField = (EditTextFixed) view.findViewById(R.id.editText_title);
        descriptionField =  (EditTextFixed) view.findViewById(R.id.editText_description);

        featureImage = (ImageView) view.findViewById(R.id.imageView_feature);
        addImageLabel = (TextView) view.findViewById(R.id.textView_addImage);

        spinner = (Spinner) view.findViewById(R.id.spinner);
        Button btnCreate = (Button) view.findViewById(R.id.button_create);
        btnCreate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clears any earlier required-field error before validating again.
                titleField.setError(null);
                // Without connectivity a toast is shown and nothing is validated or sent.
                if(!DeviceUtils.checkInternetWithToast(mContext))
                {
                    return;
                }
                String title = titleField.getText().toString();
                String description = descriptionField.getText().toString();

                // Only the title is required; an empty description is sent as an empty string.
                if (TextUtils.isEmpty(title))
                {
                    titleField.setError(getString(R.string.this_field_is_required));
                    titleField.requestFocus();
                }
                else
                {
                    // The current tabId and fileId are copied into the task, so a later selection
                    // does not change a request that has already started.
                    new CreateChannelTask(title, description, tabId, fileId).execute();
                }
            }
        });

        ImageView imageButtonFeature = (ImageView) view.findViewById(R.id.imageView_feature_clickable);

        imageButtonFeature.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(DeviceUtils.checkInternetWithToast(mContext))
                {
                    Intent intent = new Intent(mContext, ImageLibraryActivity.class);
                    // Request code 1 is the value onActivityResult checks for.
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, so this is done on
        // the freshly created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * One-shot AsyncTask holding the form values read at click time. With raw types the result
     * travels as Object and is cast back to ApiResponse2 in onPostExecute.
     */
    public class CreateChannelTask extends AsyncTask
    {
        private String title;
        private String description;
        private int tabId;
        private int fileId;
        private ProgressHubDialog progressDialog;

        public CreateChannelTask(String title, String description, int tabId, int fileId)
        {
            this.title = title;
            this.description = description;
            this.tabId = tabId;
            this.fileId = fileId;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the progress dialog is up before
            // the request starts.
            setProgressShown(true, this);
        }

        protected ApiResponse2 createChannel(Object...params)
        {
            // Runs on the background thread; the params given to execute are not read.
            return ChannelAPI.createChannel(title, description, tabId, fileId).execute();
        }

        /**
         * Called on the main thread from onPostExecute. It is not reached after the task is
         * cancelled, because AsyncTask then calls onCancelled instead.
         */
        protected void handleResult(ApiResponse2 response)
        {
            super.onPostExecute(response);
            // Recreated meanwhile: the new screen shows the dialog again, and this one is gone.
            if (!isAdded())
            {
                return;
            }
            // Dismisses the dialog created in onPreExecute; both calls share the progressDialog
            // field.
            setProgressShown(false, this);

            if(response.isSuccess())
            {
                DeviceUtils.showToast(getActivity(), R.string.channel_created);
                CreateChannelFragment.this.dismissAllowingStateLoss();
                SyncManager.startServiceSync(mContext, false);
            }
            else
            {
                // On failure the form stays open with its input, so the user can try again.
                ApiErrorHandler.showError(getActivity(), response);
            }
        }

        private void setProgressShown(boolean shown, final CreateChannelTask task)
        {
            if (shown)
            {
                progressDialog = ProgressHubDialog.showProgressDialog(getActivity(), null, getString(R.string.uploading), true);
                // Touching outside does not close it; only the back key, handled below, cancels
                // it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the dialog cancels the task with interruption, so
                        // handleResult never runs and the form stays open.
                        task.cancel(true);
                    }
                });

                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
                    {
                        // Back is turned into a dialog cancel, which fires the cancel listener
                        // above; returning true consumes the key.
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
            return createChannel(params);
        }

        @Override
        protected void onPostExecute(Object apiResponse2)
        {
            // The Object result is the ApiResponse2 returned from createChannel through
            // doInBackground.
            handleResult((ApiResponse2) apiResponse2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a RESULT_OK answer to request code 1 is used; a cancelled pick keeps the previous
        // image and fileId.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            // A missing file id extra yields -1, the same value as no image.
            int fileId = data.getIntExtra("com.quanovo.btchub.extra_file_id", -1);
            String uri = data.getStringExtra("extra_uri");

            PicassoProvider.getPicasso(App.getContext()).load(Uri.parse(uri)).placeholder(R.drawable.im_featured_image_placeholder).into(featureImage);
            // Clears the add-image prompt once an image is shown.
            addImageLabel.setText("");
            this.fileId = fileId;
        }
    }
}
