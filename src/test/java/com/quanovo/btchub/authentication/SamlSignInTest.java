/*
 * Signs in through the SSO path, where the sign-in button starts SamlLoginDialogActivity instead
 * of posting credentials itself. WebViewHost loads the dialog's WebView page and posts the
 * identity provider's form with the e-mail address and password. On success the dialog's result is
 * passed back to the sign-in screen by hand, and the screen must then start MainActivity. On
 * failure the server's message must be shown and the user stays signed out.
 */
package com.quanovo.btchub.authentication;

import android.app.Activity;
import android.content.Intent;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.WebViewHost;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.mainactivity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SamlSignInTest extends HubTestCase
{
    @Test
    public void samlSignInOpensMainActivity() throws Exception
    {
        Activity login = launchLogin(3);
        Activity dialog = signInAtIdentityProvider(login, "alice2026");
        waitFor(dialog::isFinishing);
        // The system hands the dialog's result back to the sign-in screen.
        shadowOf(login).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(),
                shadowOf(dialog).getResultIntent());

        // The main screen is started only once the result has been received, so it is read after
        // receiveResult.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
        // Signed in and authenticated: the main screen asks for no sign-in again.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void failedSamlSignInShowsItsMessage() throws Exception
    {
        Activity login = launchLogin(3);
        signInAtIdentityProvider(login, "wrong");

        // The failure is checked through the shown message alone; the dialog is not waited on to
        // finish.
        assertEquals("The e-mail address or password is wrong", dialogMessage());
        assertFalse(LoginPreferences.isLogged());
    }

    /** Signs in in SSO mode: the dialog's web page is the identity provider's form, which the user fills in. */
    private static Activity signInAtIdentityProvider(Activity login, String password) throws Exception
    {
        login.findViewById(R.id.button_signin).performClick();
        Intent saml = shadowOf(login).getNextStartedActivity();
        Activity dialog = Robolectric.buildActivity(SamlLoginDialogActivity.class, saml).setup().get();
        // Arguments are name then value pairs, posted to the first form of the identity provider's
        // page.
        WebViewHost.load(dialog).submit("email", "alice@example.com", "password", password);
        return dialog;
    }
}
