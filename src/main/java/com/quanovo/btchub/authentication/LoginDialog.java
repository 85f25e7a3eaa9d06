/*
 * Builds a username and password prompt and reports the user's choice through two optional
 * Runnables. Call setRememberEnabled, setHost and the two action setters before show(), because
 * createDialog reads those fields only when it builds the dialog. When remembering is on,
 * credentials stored for the host fill in the fields, and OK then saves or removes them depending
 * on the checkbox. getUsername and getPassword read the text fields of the most recently built
 * dialog.
 */
package com.quanovo.btchub.authentication;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.HubAlertDialog;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.preferences.storage.WebCredentials;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.crashlytics.android.Crashlytics;

public class LoginDialog implements TintChangeListener{

    /**
     * Warning for potential memory leaks
     */
    private Context context;
    /**
     * Plain EditText fields filled in by createDialog; the getters and tinting read them after the
     * dialog is built.
     */
    EditText usernameField;
    EditText passwordField;
    private boolean rememberEnabled = false;
    private String host;

    CheckBox rememberCheckBox;

    private Runnable positiveAction;
    private Runnable negativeAction;

    public LoginDialog(Context context){
        this.context = context;
    }

    /**
     * Each call builds a fresh layout and reassigns the view fields, so the getters and
     * onTintChanged act on the views of the latest dialog shown.
     */
    private android.support.v7.app.AlertDialog createDialog(){

        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        usernameField = new EditText(context);
        usernameField.setSingleLine(true);
        usernameField.setHint(R.string.username);
        linearLayout.addView(usernameField);

        passwordField = new EditText(context);
        // The password input type together with PasswordTransformationMethod masks the typed
        // characters.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setSingleLine(true);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        passwordField.setHint(R.string.password);
        linearLayout.addView(passwordField);

        // The checkbox is created only in this branch, so when remembering is off this call leaves
        // rememberCheckBox unassigned.
        if (rememberEnabled) {
            rememberCheckBox = new CheckBox(context);
            // The host is put into the checkbox label, so setHost should be called before show()
            // for the label to name it.
            rememberCheckBox.setText(context.getString(R.string.remember_me_on, host));
            linearLayout.addView(rememberCheckBox);

            if (host != null) {
                // A stored pair fills both fields and ticks the box, so pressing OK without
                // changes saves the same credentials again.
                Pair<String, String> loginDetails = WebCredentials.getWebCredentials(host);
                if (loginDetails != null) {
                    usernameField.setText(loginDetails.first);
                    passwordField.setText(loginDetails.second);
                    rememberCheckBox.setChecked(true);
                }
            }
        }

        final HubAlertDialog dialog = new HubAlertDialog(context);
        dialog.setView(linearLayout);
        dialog.setTitle(R.string.authentication_required);
        dialog.setCancelable(true);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The confirm action runs before credentials are saved or removed, so it sees the
                // field values but not yet the updated storage.
                if (positiveAction != null){
                    positiveAction.run();
                }
                // Saving needs a host and stores the trimmed values from the getters; an unticked
                // box instead removes whatever is stored for the host.
                if (rememberEnabled && rememberCheckBox.isChecked() && host != null) {
                    WebCredentials.saveWebCredentials(host, getUsername(), getPassword());
                } else if (rememberEnabled && !rememberCheckBox.isChecked()){
                    WebCredentials.removeWebCredentials(host);
                }
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (negativeAction != null){
                    negativeAction.run();
                }
            }
        });
        // Registers this dialog wrapper so tint changes on the dialog reach the text fields and
        // checkbox.
        dialog.setChildTintChanged(this);

        return dialog;
    }

    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintEditText(usernameField);
        ColorTinter.getInstance().tintEditText(passwordField);
        ColorTinter.getInstance().tintCheckBox(rememberCheckBox);
    }

    public void setCancelAction(Runnable action){
        negativeAction = action;
    }

    public void setConfirmAction(Runnable action){
        positiveAction = action;
    }

    public String getUsername(){
        // Leading and trailing whitespace is trimmed, so " bob " becomes "bob"; the password is
        // trimmed the same way.
        return usernameField.getText().toString().trim();
    }

    public String getPassword(){
        return passwordField.getText().toString().trim();
    }

    /**
     * Builds a new dialog on each call. BadTokenException arises when the context's window is no
     * longer valid, for example after its activity has finished; it and other errors are logged
     * instead of thrown.
     */
    public void show(){
        try {
            createDialog().show();
        }catch (WindowManager.BadTokenException badTokenException){
            Crashlytics.logException(badTokenException);
            badTokenException.printStackTrace();
        }catch (Exception ex){
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

    }

    public void setRememberEnabled(boolean rememberEnabled) {
        this.rememberEnabled = rememberEnabled;
    }

    public void setHost(String host, boolean extractHost) {
        if (extractHost){
            Uri uri = Uri.parse(host);
            this.host = uri.getHost();
            if (this.host == null){
                this.host  = uri.getScheme();
            }
            if (this.host == null){
                this.host = host;
            }
        }else{
            this.host = host;
        }
    }
}
