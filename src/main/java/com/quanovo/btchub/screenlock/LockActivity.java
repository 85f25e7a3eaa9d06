/*
 * Shows a passcode screen that either unlocks the app or, when no PIN is stored or a reset is
 * requested, walks the user through choosing one. Submitted input is handled by the editor-action
 * listener. In setup mode, step 1 checks the configured complexity rules and step 2 requires a
 * matching re-entry before PinSaveTask stores the SHA-256/Base64 hash. Otherwise the entry is
 * hashed and compared with the stored value, and four wrong entries start the logout activity. An
 * intent extra "terminate" finishes the activity, and the lifecycle hooks skip view work when it
 * is set because the layout is only inflated when it is false.
 */
package com.quanovo.btchub.screenlock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.authentication.LogoutManager;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer.PincodeComplexity;
import com.quanovo.btchub.common.preferences.ScreenLockPreferences;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

import java.util.List;

public class LockActivity extends AppCompatActivity implements com.quanovo.btchub.common.preferences.listeners.TintChangeListener
{
    private TextView titleView;
    private TextView messageView;
    private TextView subMessageView;

    private EditText passcodeField;
    /**
     * Counts wrong unlock entries for this activity instance; nothing here resets it, so four
     * failures over the instance's life trigger logout.
     */
    private int failedAttempts = 0;

    private boolean setupMode;
    /**
     * Step 1 while choosing a passcode, step 2 while confirming it; firstEntry holds the step-1
     * text that step 2 is compared with.
     */
    int  setupStep = 1;
    String firstEntry = "";

    @Override
    protected void onCreate(Bundle pState)
    {
        setTheme(R.style.Theme_TheHub);
        super.onCreate(pState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            // getBoolean yields false when the key is absent, so only an explicit true requests
            // termination.
            finishRequested = bundle.getBoolean("terminate");
        }


        if (!finishRequested)
        {
            setContentView(R.layout.act_screenlock);
            passcodeField = (EditText) findViewById(R.id.editText);
            setupTouchListener();

            titleView = (TextView) findViewById(R.id.textView2);
            messageView = (TextView) findViewById(R.id.textView_message);
            subMessageView = (TextView) findViewById(R.id.textView_submessage);

            // Setup runs when no PIN is stored or a reset was requested; the mode is decided once
            // per creation.
            setupMode = (!ScreenLockPreferences.hasPinScreenlock() || ScreenLockPreferences.isLockScreenResetPasswordMode());
            updateTitle(setupMode, setupStep);
        }
        else
        {
            // Finishing before setContentView leaves the view fields null, which is why later
            // hooks check finishRequested or null.
            finish();
        }
    }

    /**
     * Set from the terminate extra in onCreate or onNewIntent; an intent without extras leaves the
     * current value unchanged.
     */
    private boolean finishRequested;


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            finishRequested = bundle.getBoolean("terminate");
        }

        if (finishRequested)
        {
            finish();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (!finishRequested)
        {
            // Paired with the removal in onStop, so tint callbacks arrive only between start and
            // stop.
            ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }


    /**
     * Re-applies the current tint to the passcode field whenever the shared container reports a
     * change.
     */
    @Override
    public void onTintChanged()
    {
        // Just always tint it...
        com.quanovo.btchub.common.tint.ColorTinter.getInstance().tintEditText(passcodeField);
    }

    /**
     * Hashes the entry with sha256Base64 and compares it with the stored hash, falling back to the
     * "pin" key of the private "plain" preferences when no screen-lock PIN exists. An empty stored
     * value rejects every entry without comparing.
     */
    private boolean isPasscodeCorrect(String passcode)
    {
        String correctPasscode = "";
        if (ScreenLockPreferences.hasPinScreenlock())
        {
            correctPasscode = ScreenLockPreferences.getPinScreenlock();
        }
        else
        {
            SharedPreferences sp = App.getContext().getSharedPreferences("plain", Context.MODE_PRIVATE);
            correctPasscode = sp.getString("pin", "");
        }

        if (correctPasscode.length() == 0)
        {
            return false;
        }

        String encodedInput = DeviceUtils.sha256Base64(passcode);
        return correctPasscode.equals(encodedInput);
    }

    /**
     * Character-class bodies spliced into the complexity regex in the editor listener;
     * specialChars escapes its square brackets so they stay literal inside [...].
     */
    final String alphabeticChars = "a-zA-Z";
    final String uppercaseChars = "A-Z";
    final String digitChars = "0-9";
    final String specialChars = "!@#$%^`&*?():;,.~+=_{}\\[\\]|";

    @Override
    protected void onPause()
    {
        super.onPause();
        // Listeners are dropped while paused and re-added in onResume, so no entry is processed
        // while the activity is out of the foreground.
        detachListeners();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (!finishRequested)
        {
            attachListeners();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back sends the whole task to the background instead of finishing, so the lock screen
            // cannot be closed without a passcode.
            moveTaskToBack(true);
            return true;
        }
        return false;
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Sets the title for the current phase; in setup mode a step other than 1 or 2 leaves the text
     * unchanged but still resets colour and weight.
     */
    private void updateTitle(boolean pSetupMode, int pSetupStep)
    {
        if (pSetupMode)
        {
            switch (pSetupStep)
            {
                case 1:
                {
                    titleView.setText(R.string.set_passcode);
                }
                break;
                case 2:
                {
                    titleView.setText(R.string.reenter_passcode);
                }
                break;
            }
        }
        else
        {
            titleView.setText(R.string.enter_passcode);
        }

        titleView.setTextColor(getResources().getColor(R.color.gray_medium));
        titleView.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * A count of 4 announces the logout, -1 reports a setup mismatch and leaves the sub-message
     * untouched, and any other count shows the remaining tries as 4 minus the count, e.g. 1
     * failure shows 3.
     */
    private void showFailedAttempts(int pFailedAttempts)
    {
        messageView.setTextColor(getResources().getColor(R.color.red));
        messageView.setTypeface(null, Typeface.BOLD);

        if (pFailedAttempts == 4)
        {
            messageView.setText(R.string.incorrect_passcode);
            subMessageView.setText(String.format(getString(R.string.incorrect_passcode_attempts_logout), pFailedAttempts));
            subMessageView.setTextColor(getResources().getColor(R.color.red));
            subMessageView.setTypeface(null, Typeface.BOLD);
        }
        else if (pFailedAttempts != -1)
        {
            messageView.setText(R.string.incorrect_passcode);
            int attempts = 4 - pFailedAttempts;
            subMessageView.setText(String.format(getString(R.string.incorrect_passcode_attempts), attempts));
            subMessageView.setTextColor(getResources().getColor(R.color.red));
            subMessageView.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            messageView.setText(R.string.passcode_mismatch);
        }
    }

    private void showSuccess()
    {
        messageView.setText(R.string.correct);
        messageView.setTextColor(getResources().getColor(R.color.green));
        messageView.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Maps the complexity key to its message and fills in the minimum, e.g. total_numbers with 2
     * shows the numbers message with 2.
     */
    private void showComplexityError(String key, int minValue)
    {
        messageView.setText(R.string.passcode_insecure);
        messageView.setTextColor(getResources().getColor(R.color.red));
        messageView.setTypeface(null, Typeface.BOLD);

        int errorStringId = 0;
        if (key.equals("total_characters"))
        {
            errorStringId = R.string.passcode_total_characters;
        }

        else if (key.equals("total_alphabetic"))
        {
            errorStringId = R.string.passcode_total_alphabetic;
        }
        else if (key.equals("total_numbers"))
        {
            errorStringId = R.string.passcode_total_numbers;
        }
        else if (key.equals("total_specials"))
        {
            errorStringId = R.string.passcode_total_specials;
        }
        else if (key.equals("total_capital"))
        {
            errorStringId = R.string.passcode_total_capital;
        }

        subMessageView.setText(String.format(App.getContext().getString(errorStringId, minValue)));
        subMessageView.setTextColor(getResources().getColor(R.color.red));
        subMessageView.setTypeface(null, Typeface.BOLD);
    }

    private void clearMessages()
    {
        // Returns both message lines to empty gray normal text; the text watcher calls this on
        // every edit, so an error disappears as soon as the user types again.
        messageView.setText("");
        messageView.setTextColor(getResources().getColor(R.color.gray_medium));
        messageView.setTypeface(null, Typeface.NORMAL);

        subMessageView.setText("");
        subMessageView.setTextColor(getResources().getColor(R.color.gray_medium));
        subMessageView.setTypeface(null, Typeface.NORMAL);
    }

    private void setupTouchListener()
    {
        // Returning true consumes the touch, so the field's own handling does not run; each tap
        // instead wipes the entry and asks for the soft keyboard.
        passcodeField.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                resetInput();
                showKeyboard();

                return true;
            }
        });
    }

    private void attachListeners()
    {
        // Paired with detachListeners; the watcher clears messages on each edit while attached.
        passcodeField.setOnEditorActionListener(editorActionListener);
        passcodeField.addTextChangedListener(textWatcher);
    }

    private void detachListeners()
    {
        // passcodeField is null when onCreate finished early, and onPause still runs in that case.
        if (passcodeField != null)
        {
            passcodeField.setOnEditorActionListener(null);
            passcodeField.removeTextChangedListener(textWatcher);
        }
    }

    final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            boolean result = false;
            // A hardware Enter key delivers the action on key down and again on key up; only the
            // key down is handled.
            if ((event != null) && (event.getAction() != KeyEvent.ACTION_DOWN))
            {
                return true;
            }
            // IME_NULL is what a hardware Enter reports, so both it and the soft keyboard's Done
            // submit the entry; any other action returns false and gets default handling.
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL))
            {
                result = true;
                boolean success = false;
                if (setupMode)
                {
                    switch (setupStep)
                    {
                        case 1:
                            {
                                List<PincodeComplexity> complexities = ConfigurationBundlePreferenceContainer.getInstance().getPincodeComplexities();
                                // Kept for the step-2 comparison, because the field is cleared
                                // before confirmation.
                                firstEntry = getEnteredPasscode();

                                // with no requirements configured any passcode is accepted
                                success = true;
                                // Stops at the first failing rule, clears the field and shows that
                                // rule's error while staying on step 1.
                                loop: for (PincodeComplexity complexity : complexities)
                                {
                                    int minRequired = complexity.getMinValue();
                                    String pattern = null;
                                    String charset = null;

                                    String complexityKey = complexity.getKey();
                                    if (complexityKey.equals("total_characters"))
                                    {
                                        charset = null;
                                        // String.matches requires the whole entry to match, so
                                        // this accepts entries of at least minRequired characters,
                                        // e.g. 4 gives (.){4,}, which rejects "abc".
                                        pattern = String.format(java.util.Locale.getDefault(), "(.){%1$d,}", minRequired);
                                    }
                                    else if (complexityKey.equals("total_alphabetic"))
                                    {
                                        charset = alphabeticChars;
                                        pattern = null;
                                    }
                                    else if (complexityKey.equals("total_numbers"))
                                    {
                                        charset = digitChars;
                                        pattern = null;
                                    }
                                    else if (complexityKey.equals("total_specials"))
                                    {
                                        charset = specialChars;
                                        pattern = null;
                                    }
                                    else if (complexityKey.equals("total_capital"))
                                    {
                                        charset = uppercaseChars;
                                        pattern = null;
                                    }

                                    if (charset != null)
                                    {
                                        // Each repetition consumes one set member plus the
                                        // surrounding non-members, so the entry matches only if it
                                        // holds at least minRequired members; with digits and 2,
                                        // "a1b2" splits as "a1b" + "2" and passes, while "a1b"
                                        // fails.
                                        pattern = String.format(java.util.Locale.getDefault(), "(([^%2$s])*[%2$s]([^%2$s])*){%1$d,}", minRequired, charset);
                                    }


                                    if (!firstEntry.matches(pattern))
                                    {
                                        success = false;

                                        resetInput();
                                        showComplexityError(complexity.getKey(), complexity.getMinValue());
                                        updateTitle(setupMode, 1);
                                        break loop;
                                    }
                                    else
                                    {
                                        success = true;
                                    }
                                }

                                if (success)
                                {
                                    // Advances to confirmation with an empty field.
                                    setupStep++;
                                    resetInput();
                                    updateTitle(setupMode, 2);
                                }
                            }
                            break;
                        case 2:
                            {
                                // On a match the field is left filled, because PinSaveTask reads
                                // the passcode from it.
                                String retry = getEnteredPasscode();
                                if (retry.equals(firstEntry))
                                {
                                    // Counts the confirmed entry as user interaction before saving
                                    // starts.
                                    getControlApp().notifyUserInteraction();
                                    new PinSaveTask().execute();
                                }
                                else
                                {
                                    // A mismatch restarts setup from step 1 and discards the first
                                    // entry.
                                    firstEntry = "";
                                    setupStep = 1;

                                    showFailedAttempts(-1);
                                    resetInput();
                                    updateTitle(setupMode, 1);
                                }
                            }
                            break;
                    }
                }
                else if (isPasscodeCorrect(getEnteredPasscode()))
                {
                    // if there is no timeout for bringing up the secure screen,
                    // discard the pin settings.
                    // this will trigger the setup process the next time around
                    if (ConfigurationBundlePreferenceContainer.getInstance().getUserLockScreenTimeout() == 0)
                    {
                        ScreenLockPreferences.setPinScreenlockEnabled(false);
                    }

                    // The 250 ms delay keeps the success message visible before the result is set
                    // and the activity finishes.
                    showSuccess();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getControlApp().setShowLockOnResume(false);
                            getControlApp().notifyUserInteraction();

                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }, 250);
                }
                else
                {
                    // The fourth failure hides the keyboard and starts logout after one second;
                    // earlier failures clear the field and count as user interaction.
                    failedAttempts++;
                    showFailedAttempts(failedAttempts);
                    if (failedAttempts == 4)
                    {
                        ViewUtils.hideKeyboard(getWindow().getDecorView());
                        resetInput();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                LogoutManager.getInstance().startLogoutActivity(LockActivity.this);
                            }
                        }, 1000);
                    }
                    else
                    {
                        resetInput();
                        getControlApp().notifyUserInteraction();
                    }
                }
            }
            return result;
        }
    };

    final TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            clearMessages();
        }
        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };


    private void showKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(passcodeField, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Detaching first keeps setText("") from firing the watcher, so an error shown right after a
     * reset stays on screen.
     */
    private void resetInput()
    {
        detachListeners();

        passcodeField.setText("");

        attachListeners();

        passcodeField.requestFocus();
    }

    private String getEnteredPasscode()
    {
        return passcodeField.getText().toString();
    }


    public ControlApplication getControlApp()
    {
        return (ControlApplication)getApplication();
    }

    /**
     * Hashes and stores the new PIN off the UI thread behind a progress dialog; onPreExecute and
     * onPostExecute run on the UI thread around it.
     */
    public class PinSaveTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            showSuccess();

            // Show the 'please wait dialog"
            progressDialog = ProgressDialog.show(LockActivity.this, null, getString(R.string.please_wait), true, true);
            // Overrides the cancelable flag passed to show, and the key listener below also
            // swallows Back, so the user cannot leave while saving.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
                {
                    // prevent the dialog from being dismissed with the back key
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        return true;
                    }

                    return false;
                }
            });

            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Enables the lock and stores the hash of the confirmed entry, which isPasscodeCorrect
            // later compares against.
            ScreenLockPreferences.setPinScreenlockEnabled(true);
            ScreenLockPreferences.setPinScreenlock(com.quanovo.btchub.common.utils.DeviceUtils.sha256Base64(getEnteredPasscode()));

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Clears the app's show-lock-on-resume flag and reports RESULT_OK, then dismisses the
            // dialog and finishes.
            getControlApp().setShowLockOnResume(false);
            setResult(Activity.RESULT_OK);

            progressDialog.dismiss();

            finish();
        }
    }
}
