/*
 * Shows a dialog form for creating a tab, either a regular tab or a web tab that needs a URL, with
 * a title, an optional feature image and a show-in-channel flag. The Create button validates the
 * fields and starts a TabCreateTask. That task shows a cancellable progress dialog and calls
 * TabApis.addTab off the main thread; on success it closes this dialog and starts a sync. The
 * image comes back from ImageLibraryActivity through onActivityResult, which stores its file id in
 * featureFileId for the next create. Tint and custom-name listeners are registered only between
 * onStart and onStop, so those callbacks run after onCreateView has set up the views they touch.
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
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.TabApis;
import com.quanovo.btchub.common.dialogs.ProgressHubDialog;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.common.views.EditTextFixed;
import com.quanovo.btchub.storyedit.ImageLibraryActivity;
import com.quanovo.btchub.sync.SyncManager;

public class CreateTabFragment extends DialogFragment implements PreferenceListeners.HeaderRefreshListener, PreferenceListeners.TintChangeListener{

    private Context mContext;
    /**
     * Label whose text is rebuilt by refreshHeaders from the configured custom entity name.
     */
    private TextView personalEntityLabel;
    private EditTextFixed titleField;
    private EditTextFixed urlField;
    private ImageView featureImage;
    private TextView addImageLabel;
    private CheckedTextView showInChannelCheck;
    private RadioGroup tabTypeGroup;

    /**
     * File id of the chosen feature image; it stays -1 until an image is picked, and that -1 is
     * what TabCreateTask sends when none was chosen.
     */
    private int featureFileId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the click handlers and the task can use the activity for toasts, network checks,
        // intents and the sync call.
        mContext = getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
        ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
        ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
         View rootView = ViewUtils.withTheme(getActivity(), inflater).inflate(R.layout.frag_create_tab, container, false);
         initViews(rootView);
         return rootView;
    }

    /**
     * Re-applies the current tint to the label, both text fields, the checkbox and the radio
     * group; the preference container calls this while the fragment is started.
     */
    @Override
    public void onTintChanged(){
        ColorTinter.getInstance().tintTextAll(personalEntityLabel);
        ColorTinter.getInstance().tintEditText(titleField);
        ColorTinter.getInstance().tintEditText(urlField);

        ColorTinter.getInstance().tintCheckedTextView(showInChannelCheck);
        ColorTinter.getInstance().tintRadioGroup(tabTypeGroup);
    }

    @Override
    public void refreshHeaders(){
        personalEntityLabel.setText(getString(R.string.personal_entity, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getEntityName()));
    }

    private void initViews(View rootView){
        personalEntityLabel = (TextView) rootView.findViewById(R.id.textView1);
        titleField = (EditTextFixed) rootView.findViewById(R.id.editText_title);
        urlField = (EditTextFixed) rootView.findViewById(R.id.editText_url);
        // Hidden at first because the radio group defaults to a regular tab below; the change
        // listener shows it again for web tabs.
        urlField.setVisibility(View.GONE);
        featureImage = (ImageView) rootView.findViewById(R.id.imageView_feature);
        addImageLabel = (TextView) rootView.findViewById(R.id.textView_addImage);

        showInChannelCheck = (CheckedTextView)rootView.findViewById(R.id.cheched_textView_showmychannel);
        // The checked state is flipped by hand on each click.
        showInChannelCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInChannelCheck.toggle();
            }
        });

        tabTypeGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup_tabtype);
        // Checked before the listener is attached, so this default does not run the listener and
        // the hidden URL field set above stays as it is.
        tabTypeGroup.check(R.id.radioButton_regular);
        tabTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Web tabs show the URL field and hide the channel checkbox; any other choice
                // hides the URL field and shows the checkbox again.
                if(checkedId == R.id.radioButton_web){
                    urlField.setVisibility(View.VISIBLE);
                    showInChannelCheck.setVisibility(View.GONE);
                }else{
                    urlField.setVisibility(View.GONE);
                    showInChannelCheck.setVisibility(View.VISIBLE);
                }

            }
        });

        Button btnCreate = (Button)rootView.findViewById(R.id.button_create);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old errors are cleared first so that only the field failing this attempt shows
                // one.
                titleField.setError(null);
                urlField.setError(null);
                if(!DeviceUtils.checkInternetWithToast(mContext)) return;
                String title = titleField.getText().toString();
                String url = urlField.getText().toString();
                String type;
                // Any selection other than the regular button counts as a web tab.
                if(tabTypeGroup.getCheckedRadioButtonId() == R.id.radioButton_regular){
                    type = "regular";
                }else{
                    type = "web";
                }

                // The title is required for both types and the URL only for web tabs, so for a
                // regular tab any URL text, empty or left over, passes and is sent as it is.
                if(TextUtils.isEmpty(title)){
                    titleField.setError(getString(R.string.this_field_is_required));
                    titleField.requestFocus();
                }else if(TextUtils.isEmpty(url) && type.equals("web")) {
                    urlField.setError(getString(R.string.this_field_is_required));
                    urlField.requestFocus();
                }else{
                    // The checkbox state is sent for both types, even while it is hidden for a web
                    // tab.
                    new TabCreateTask(title, type, url, showInChannelCheck.isChecked(), featureFileId).execute();
                }
            }
        });

        ImageView chooseImageImage = (ImageView) rootView.findViewById(R.id.imageView_feature_clickable);
        chooseImageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!DeviceUtils.checkInternetWithToast(mContext)) return;
                Intent intent = new Intent(mContext, ImageLibraryActivity.class);
                // Request code 1 is the one onActivityResult matches.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the dialog's content view is set, which DialogFragment does after this
        // method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick is handled; a cancelled pick keeps the previous image and file
        // id.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            int id = data.getIntExtra("com.quanovo.btchub.extra_file_id", -1);
            String uri = data.getStringExtra("extra_uri");

            // Loads the picked image from its URI string into the preview with a placeholder,
            // clears the add-image prompt and remembers the file id for the next create.
            PicassoProvider.getPicasso(App.getContext()).load(Uri.parse(uri)).placeholder(R.drawable.im_featured_image_placeholder).into(featureImage);
            addImageLabel.setText("");
            featureFileId = id;
        }
    }


    /**
     * Creates the tab off the main thread from the form values read when Create was tapped, so
     * edits made while it runs do not change the request. It is an inner class because it uses the
     * fragment for its activity, strings, isAdded and dismissal.
     */
    public class TabCreateTask extends AsyncTask{
        private String title;
        private String type;
        private String url;
        private boolean showInChannel;
        private int featureFileId;

        private ProgressHubDialog progressDialog;

        public TabCreateTask(String title, String type, String url, boolean showInChannel, int featureFileId){
            this.title = title;
            this.type = type;
            this.url = url;
            this.showInChannel = showInChannel;
            this.featureFileId = featureFileId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressShown(true, this);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs on a background thread; the array is empty because execute is called with no
            // arguments.
            return createTab(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread with the ApiResponse2 from createTab; AsyncTask skips it if
            // the task was cancelled from the progress dialog.
            onTabCreated((ApiResponse2) o);
        }

        protected ApiResponse2 createTab(Object... arguments){
            return TabApis.addTab(title, type, url, showInChannel, featureFileId).execute();
        }

        protected void onTabCreated(final ApiResponse2 response){
            super.onPostExecute(response);
            // Recreated meanwhile: the new screen shows the dialog again, and this one is gone.
            if(!isAdded()){
                return;
            }
            // Closes the progress dialog that this same task opened in onPreExecute before the
            // result is reported.
            setProgressShown(false, this);
            if(response.isSuccess()){
                DeviceUtils.showToast(getActivity(), R.string.tab_created);
                // Allowing state loss keeps the dismiss from throwing if the fragment's state was
                // already saved.
                dismissAllowingStateLoss();
                SyncManager.startServiceSync(mContext, false);
            }else{
                // On failure the form stays open with its values, so the user can correct them and
                // tap Create again.
                ApiErrorHandler.showError(getActivity(), response);
            }
        }

        /**
         * Showing must come before hiding, because hiding dismisses the dialog stored by the
         * showing call.
         */
        private void setProgressShown(boolean shown, final TabCreateTask task){
            if(shown){
                progressDialog = ProgressHubDialog.showProgressDialog(getActivity(), null, getString(R.string.uploading), true);
                // It can be cancelled but not by touching outside; the back key, handled below,
                // cancels it, and the cancel listener then cancels the task with interruption.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        task.cancel(true);
                    }
                });
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean result = false;
                        // The back key is consumed and turned into a cancel, which runs the cancel
                        // listener above.
                        if (keyCode == KeyEvent.KEYCODE_BACK){
                          progressDialog.cancel();
                            result = true;
                        }
                        return result;
                    }
                });
            }else{
                progressDialog.dismiss();
            }
        }
    }

}
