/*
 * Builds and runs the sign-in form. onCreateView reads the host LoginActivity's restriction bundle
 * and resources to prefill the username and server, pick the starting sign-in mode, and hide the
 * server field, mode spinner or demo link. applyMode changes field visibility, hints and keyboard
 * actions for modes 0 to 3 and for the password-reset layout 100, which it records in inResetMode.
 * The sign-in button and the keyboard action both run validateInput, which copies the field text
 * into username, mPassword and serverUrl, then hands those values to LoginActivity as either a
 * sign-in or a reset request. A tint listener is registered only between onStart and onStop.
 */
package com.quanovo.btchub.authentication;

import android.animation.LayoutTransition;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.OnTintChangedListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.tint.TextArrayAdapter;
import com.quanovo.btchub.common.utils.DateTextFormatter;

import java.net.URI;
import java.net.URISyntaxException;

public class LoginFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, OnTintChangedListener
{

    /**
     * Spinner position doubling as the sign-in mode (0 to 3 are handled by applyMode). It starts
     * from a resource integer, can be overridden by restrictions, and changes through
     * onItemSelected. Reset layout 100 is never stored here, so leaving reset can return to it.
     */
    private int signInMode = 0;

    private Spinner modeSpinner;
    private EditText usernameField;
    private EditText passwordField;
    private EditText serverField;
    private TextView signInButton;
    private TextView forgotPasswordView;

    /**
     * True only when both the resource flag and the restriction allow server settings. When false
     * the server field is hidden in onCreateView and no branch of applyMode makes it visible
     * again.
     */
    private boolean serverAddressVisible;

    /**
     * Set only by applyMode(100). Every applyMode call clears it first, so switching to any other
     * layout leaves reset mode.
     */
    private boolean inResetMode;

    /**
     * Snapshots written by validateInput and read right after it succeeds, when they are passed to
     * LoginActivity.
     */
    private String username;
    private String mPassword;
    private String serverUrl;

    /**
     * Attached to the server field in onCreateView and to the password field by applyMode(0).
     * applyMode(2) detaches it from the password field.
     */
    final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {

            // A hardware Enter key delivers the action on key down and again on key up; only the
            // key down is handled.
            if ((event != null) && (event.getAction() != KeyEvent.ACTION_DOWN))
            {
                return true;
            }
            // R.id.signin is the custom action id set with setImeActionLabel, and IME_NULL is what
            // a plain Enter key reports.
            if (actionId == R.id.signin || actionId == EditorInfo.IME_NULL)
            {
                if (validateInput())
                {
                    if (inResetMode)
                    {
                        // Leaves the reset layout and returns to the current mode before the
                        // request. The values were already captured by validateInput, so hiding
                        // fields here does not change what is sent.
                        applyMode(signInMode);
                        ((LoginActivity)getActivity()).requestPasswordReset(username, signInMode, serverUrl);
                    }
                    else
                    {
                        ((LoginActivity)getActivity()).signInWithMode(signInMode, username, mPassword, serverUrl);
                    }
                }
                // The action is consumed even when validation fails, so the field keeps its error
                // and focus.
                return true;
            }
            // Any other editor action is left to the default handling.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentActivity activity = getActivity();

        // The cast requires the host to be a LoginActivity, whose bundle supplies the overrides
        // read below.
        Bundle restrictions = ((LoginActivity)activity).getRestrictions();

        // Defaults to true when the key is absent, while the try-demo flag below defaults to
        // false.
        final boolean hasServerSettingsUi = restrictions.getBoolean(getString(R.string.key_sign_in_has_server_settings_ui), true);

        final boolean hasTryDemo = restrictions.getBoolean(getString(R.string.key_sign_in_has_try_demo));

        View rootView = inflater.inflate(R.layout.frag_login, container, false);

        modeSpinner = (Spinner) rootView.findViewById(R.id.spinner_signin_mode);
        usernameField = (EditText) rootView.findViewById(R.id.edittext_username);

        final String userNameKey = activity.getString(R.string.key_user_name);

        // The username is prefilled only when a restriction provides it.
        if(restrictions.containsKey(userNameKey))
        {
            usernameField.setText(restrictions.getString(userNameKey));
        }

        passwordField = (EditText) rootView.findViewById(R.id.edittext_password);
        signInButton = (TextView) rootView.findViewById(R.id.button_signin);

        // Show/Hide Sign In message depending on resource value
        View messageView = rootView.findViewById(R.id.textView_sign_in_message);
        messageView.setVisibility(getResources().getBoolean(R.bool.show_sign_in_message) ? View.VISIBLE : View.GONE);

        serverField = (EditText) rootView.findViewById(R.id.editText_privateserver);
        serverField.setImeActionLabel(getString(R.string.sign_in), R.id.signin);
        serverField.setOnEditorActionListener(editorActionListener);

        final String serverUrlKey = activity.getString(R.string.key_sign_in_server_url);

        // A server URL from restrictions wins over the preset resource. The preset is used only
        // when it is non-empty.
        if(restrictions.containsKey(serverUrlKey))
        {
            serverField.setText(restrictions.getString(serverUrlKey));
        }
        else
        {
            final String serverPreset = getString(R.string.preset_server_address);
            if (!DateTextFormatter.isEmpty(serverPreset))
            {
                serverField.setText(serverPreset);
            }
        }

        TextView tryDemo = (TextView) rootView.findViewById(R.id.textView_trydemo);
        // INVISIBLE rather than GONE keeps the link's space in the layout.
        tryDemo.setVisibility(hasTryDemo ? View.VISIBLE : View.INVISIBLE);

        forgotPasswordView = (TextView) rootView.findViewById(R.id.textView_forgotPassword);

        signInButton.setOnClickListener(this);
        tryDemo.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the reset layout without touching signInMode, so cancelling restores
                // the same mode.
                applyMode(100);
            }
        });

        CharSequence[] signinModes = activity.getResources().getTextArray(R.array.signin_modes);

        TextArrayAdapter<CharSequence> adapter = new TextArrayAdapter<CharSequence>(activity, R.layout.item_spinner_signin_color, signinModes);
        adapter.setDropDownViewResource(R.layout.item_dropdown_spinner_white);
        // The resource value is the default mode, and a restriction with the sign-in type key
        // replaces it.
        signInMode = getResources().getInteger(R.integer.sign_in_mode);

        final String signInTypeKey = getString(R.string.key_sign_in_type);

        if(restrictions.containsKey(signInTypeKey))
        {
            signInMode = restrictions.getInt(signInTypeKey);
        }

        serverAddressVisible = activity.getResources().getBoolean(R.bool.show_server_address) && hasServerSettingsUi;

        if(!serverAddressVisible)
        {
            serverField.setVisibility(View.GONE);
        }

        modeSpinner.setAdapter(adapter);
        modeSpinner.setOnItemSelectedListener(this);
        // The spinner reports this selection through onItemSelected, which applies the mode again.
        modeSpinner.setSelection(signInMode);

        // The mode picker is hidden if the resource disables it or restrictions forbid server
        // settings.
        if(!getResources().getBoolean(R.bool.show_sign_in_mode) || !hasServerSettingsUi)
        {
            modeSpinner.setVisibility(View.GONE);
        }

        // On tablets, disappearing fields start their layout change with no delay, and the root
        // animates size changes. enableTransitionType needs API 16, hence the version check.
        if (App.isTablet() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))
        {
            ViewGroup mLinearLayout = (ViewGroup) rootView.findViewById(R.id.linearLayout);
            mLinearLayout.getLayoutTransition().setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);

            ViewGroup mParent = (ViewGroup) rootView;
            mParent.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }

        // The initial layout must match the chosen mode before the view is returned.
        applyMode(signInMode);
        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registration is tied to the started state, so onTintChanged only touches views while
        // they are attached.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged()
    {
        ColorTinter colorTinter = ColorTinter.getInstance();

        colorTinter.tintSpinner(modeSpinner);
        ((TextArrayAdapter<?>)modeSpinner.getAdapter()).notifyDataSetChanged();
        colorTinter.tintEditText(usernameField);
        colorTinter.tintEditText(passwordField);
        // Colours the button text for the non-pressed state.
        colorTinter.tintTextAllStates(signInButton, new int[][]{{-android.R.attr.state_pressed}});

        View view = getView();

        // The try-demo view has no field of its own, so it is looked up again and skipped when
        // there is no view.
        if (view != null)
        {
            colorTinter.tintTextAll((TextView)view.findViewById(R.id.textView_trydemo));
        }

        colorTinter.tintTextAll(forgotPasswordView);

        colorTinter.tintEditText(serverField);
    }

    /**
     * paramInt is a mode 0 to 3 or the reset layout 100. An unknown value changes no widgets but
     * still clears inResetMode.
     */
    private void applyMode(int paramInt)
    {
        inResetMode = false;

        switch (paramInt)
        {
            case 0:
                usernameField.setVisibility(View.VISIBLE);
                usernameField.setHint(R.string.email_address);
                passwordField.setVisibility(View.VISIBLE);
                if (serverAddressVisible)
                {
                    // Mode 0 needs no server (validateInput skips the server check), so the field
                    // is hidden.
                    serverField.setVisibility(View.GONE);
                }

                passwordField.setImeActionLabel(getString(R.string.sign_in), R.id.signin);
                passwordField.setOnEditorActionListener(editorActionListener);
                signInButton.setText(R.string.sign_in);
                forgotPasswordView.setVisibility(View.VISIBLE);
                break;

            case 1:
                usernameField.setVisibility(View.VISIBLE);
                usernameField.setHint(R.string.email_address);
                passwordField.setVisibility(View.VISIBLE);
                if (serverAddressVisible)
                {
                    serverField.setVisibility(View.VISIBLE);
                }

                // Clears the password field's custom keyboard label, so the password field no
                // longer offers the sign-in action label.
                passwordField.setImeActionLabel(null, EditorInfo.IME_NULL);
                signInButton.setText(R.string.sign_in);
                forgotPasswordView.setVisibility(View.VISIBLE);
                break;

            case 2:
                usernameField.setVisibility(View.VISIBLE);
                usernameField.setHint(R.string.username);
                passwordField.setVisibility(View.VISIBLE);
                if (serverAddressVisible)
                {
                    serverField.setVisibility(View.VISIBLE);
                }

                passwordField.setImeActionLabel(null, EditorInfo.IME_NULL);
                // Mode 2 uses a plain username (no email check) and offers no password recovery.
                passwordField.setOnEditorActionListener(null);
                signInButton.setText(R.string.sign_in);

                forgotPasswordView.setVisibility(View.GONE);
                break;

            case 3:
                // Mode 3 asks for no credentials, only the server address.
                usernameField.setVisibility(View.GONE);
                passwordField.setVisibility(View.GONE);
                signInButton.setText(R.string.sign_in);

                forgotPasswordView.setVisibility(View.GONE);

                // Only show if we have an address field
                if (serverAddressVisible)
                {
                    serverField.setVisibility(View.VISIBLE);
                }

                break;

            case 100:
                usernameField.setVisibility(View.VISIBLE);
                usernameField.setHint(R.string.email_address);
                passwordField.setVisibility(View.GONE);

                // Server field only in mode 1, and only if we have an address field
                if (signInMode == 1) {
                    if (serverAddressVisible) {
                        serverField.setVisibility(View.VISIBLE);
                    }
                } else {
                    serverField.setVisibility(View.GONE);
                }

                forgotPasswordView.setVisibility(View.GONE);
                signInButton.setText(R.string.reset);

                inResetMode = true;
                break;

            default:
                break;
        }
    }

    /**
     * Returns true only if every check passes. The order of checks is password, then username,
     * then server, and each failure overwrites focusView, so the last failing check gets focus.
     * Example: empty password plus empty server in mode 1 focuses the server field.
     */
    private boolean validateInput()
    {
        // Reset errors.
        usernameField.setError(null);
        passwordField.setError(null);
        serverField.setError(null);

        // Store values at the time of the login attempt.
        username = usernameField.getText().toString();
        mPassword = passwordField.getText().toString();
        serverUrl = serverField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password (if required), if the user entered one.
        if (signInMode != 3 && !inResetMode && TextUtils.isEmpty(mPassword))
        {
            passwordField.setError(getString(R.string.this_field_is_required));
            focusView = passwordField;
            cancel = true;
        }

        // Mode 3 has no username. Mode 2 accepts any non-empty name, and the other modes also
        // require a valid email.
        if (signInMode != 3)
        {
            // Check for a valid email address.
            if (TextUtils.isEmpty(username))
            {
                usernameField.setError(getString(R.string.this_field_is_required));
                focusView = usernameField;
                cancel = true;
            }
            else if (signInMode != 2 && !DateTextFormatter.isValidEmail(username))
            {
                usernameField.setError(getString(R.string.this_email_address_is_invalid));
                focusView = usernameField;
                cancel = true;
            }
        }

        // If the server uri needs to show up in any mode other than 0, make sure the user entered it
        if (signInMode != 0)
        {
            // Modes 1, 2 and 3 require a server URL.
            if (TextUtils.isEmpty(serverUrl))
            {
                serverField.setError(getString(R.string.this_field_is_required));
                focusView = serverField;
                cancel = true;
            }
            else
            {
                try
                {
                    // Only the URI syntax is checked and the parsed object is discarded. For
                    // example, a URL containing a space throws, and the parser's message is
                    // appended to the error.
                    URI authURI = new URI(serverUrl);
                }
                catch (URISyntaxException e)
                {
                    serverField.setError(getString(R.string.invalid_uri_) + e.getLocalizedMessage());
                    focusView = serverField;
                    cancel = true;
                }
            }
        }

        if (cancel)
        {
            // There was an error; don't attempt login and focus the first form field with an error.
            focusView.requestFocus();
        }

        return !cancel;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Same flow as the keyboard action: validate, then either send a reset request (after
            // leaving the reset layout) or sign in.
            case R.id.button_signin:
                if (validateInput())
                {
                    if(inResetMode)
                    {
                        applyMode(signInMode);
                        ((LoginActivity)getActivity()).requestPasswordReset(username, signInMode, serverUrl);
                    }

                    else
                    {
                        ((LoginActivity)getActivity()).signInWithMode(signInMode, username, mPassword, serverUrl);
                    }
                }
                break;

            case R.id.textView_trydemo:
                ((LoginActivity)getActivity()).loginDemoUser();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
    {
        // While resetting, switching to mode 0 or 1 keeps the reset layout but recomputes the
        // server field for the new mode. Any other mode leaves reset mode.
        signInMode = paramInt;
        if(inResetMode && (signInMode == 0 || signInMode == 1))
        {
            applyMode(100);
        }
        else
        {
            applyMode(paramInt);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> paramAdapterView ) {}

    /**
     * Returns true when the reset layout was showing and has been replaced by the current mode's
     * layout. Otherwise returns false and changes nothing.
     */
    public boolean cancelResetIfActive()
    {
        if(inResetMode)
        {
            applyMode(signInMode);
            return true;
        }

        return false;
    }
}
