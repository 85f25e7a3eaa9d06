/*
 * Tests the sign-in screen's modes, checks and outcomes. selectMode() sets the mode spinner, then
 * idles the main looper so the selection's effects reach the form before it is read. Tests then
 * submit credentials and check where the screen goes next, the message shown or the field errors.
 * They also check the preferences written on success.
 */
package com.quanovo.btchub.authentication;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.mainactivity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends HubTestCase
{
    @Test
    public void signInWithEmailOpensMainActivity() throws Exception
    {
        Intent next = signIn("alice@example.com", "alice2026");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(LoginPreferences.isLogged());
        assertEquals("alice@example.com", UserPreferences.getUsername());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
    }

    @Test
    public void signInWithLdapUsername() throws Exception
    {
        Activity login = launchLogin();
        selectMode(login, 2);
        // In mode 2 the username field's hint is the username string, not an e-mail prompt.
        assertEquals(login.getString(R.string.username), ((EditText) login.findViewById(R.id.edittext_username)).getHint().toString());

        submit(login, "alice", "alice2026");
        // Waiting for either outcome lets a failed sign-in end in a clear assertion instead of a
        // wait that never ends.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || messageShown());

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The chosen mode is kept in ServerPreferences after a successful sign-in.
        assertEquals(2, ServerPreferences.getSigninMode());
    }

    @Test
    public void spinnerModesShapeTheForm() throws Exception
    {
        Activity login = launchLogin();
        // The spinner holds four modes, positions 0 to 3.
        assertEquals(4, ((Spinner) login.findViewById(R.id.spinner_signin_mode)).getAdapter().getCount());

        selectMode(login, 0);
        // Mode 0 hides the private server field.
        assertEquals(View.GONE, login.findViewById(R.id.editText_privateserver).getVisibility());

        // SSO: only the server, and the sign-in goes through the web dialog (SamlSignInTest signs in there).
        selectMode(login, 3);
        assertEquals(View.GONE, login.findViewById(R.id.edittext_username).getVisibility());
        login.findViewById(R.id.button_signin).performClick();
        Intent saml = shadowOf(login).getNextStartedActivity();
        assertEquals(SamlLoginDialogActivity.class.getName(), saml.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsServerErrorAndStays() throws Exception
    {
        Activity login = launchLogin();
        submit(login, "alice@example.com", "wrong");

        // The server answers code 1 in the auth scope, which the app shows as an authentication error.
        assertEquals(login.getString(R.string.error_occurred) + " " + login.getString(R.string.message_error_authentication), dialogMessage());
        assertFalse(LoginPreferences.isLogged());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyOrInvalidFieldsAreRefused() throws Exception
    {
        Activity login = launchLogin();
        EditText username = (EditText) login.findViewById(R.id.edittext_username);
        EditText password = (EditText) login.findViewById(R.id.edittext_password);
        EditText serverField = (EditText) login.findViewById(R.id.editText_privateserver);

        // A blank server field makes all three fields fail together.
        serverField.setText("");
        submit(login, "", "");
        assertNotNull(username.getError());
        assertNotNull(password.getError());
        assertNotNull(serverField.getError());

        // With the server restored, only the e-mail format fails; no dialog and no started
        // activity means the form is refused before any sign-in.
        serverField.setText(server.getBaseUrl());
        submit(login, "not-an-email", "secret");
        assertEquals(login.getString(R.string.this_email_address_is_invalid), username.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordAsksTheServerForAReset() throws Exception
    {
        Activity login = launchLogin();
        login.findViewById(R.id.textView_forgotPassword).performClick();
        // Forgot-password mode hides the password field, and the reset confirmation brings it
        // back.
        assertEquals(View.GONE, login.findViewById(R.id.edittext_password).getVisibility());

        ((EditText) login.findViewById(R.id.edittext_username)).setText("carol@example.com");
        login.findViewById(R.id.button_signin).performClick();

        assertEquals(login.getString(R.string.password_reset_sent, "carol@example.com"), dialogMessage());
        assertEquals(View.VISIBLE, login.findViewById(R.id.edittext_password).getVisibility());
    }

    private static void selectMode(Activity login, int mode)
    {
        ((Spinner) login.findViewById(R.id.spinner_signin_mode)).setSelection(mode);
        // Idling runs the spinner's pending selection callback so the form reflects the new mode.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
