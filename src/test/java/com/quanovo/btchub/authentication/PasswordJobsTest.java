/*
 * Checks three password flows through the activities the app starts: a forced change after the
 * first sync, a password check once authentication is cleared, and sign-out. awaitStarted() polls
 * the application's queue of started intents until one targets a wanted class. Each test then
 * builds that activity from the intent, fills its fields and clicks OK. It waits for the activity
 * to finish before reading the preference flags.
 */
package com.quanovo.btchub.authentication;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.api2.AuthManager;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PasswordJobsTest extends HubTestCase
{
    @Test
    public void forcedPasswordChangeAfterTheFirstSync() throws Exception
    {
        signIn("bob@example.com", "bob2026x");
        host.run();
        // The change dialog is awaited only after host.run(), and the force flag must be set by
        // then.
        Intent change = awaitStarted(RuntimeEnvironment.getApplication(), ChangePasswordDialogActivity.class);
        assertTrue(UserPreferences.isForcePasswordChangeRequested());

        final Activity dialog = Robolectric.buildActivity(ChangePasswordDialogActivity.class, change).setup().get();
        ((EditText) dialog.findViewById(R.id.editText_old_password)).setText("bob2026x");
        ((EditText) dialog.findViewById(R.id.editText_new_password)).setText("bob2027new");
        ((EditText) dialog.findViewById(R.id.editText_confirm_password)).setText("bob2027");
        // The confirmation differs from the new password, so OK must leave an error on the confirm
        // field instead of finishing.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(dialog.getString(R.string.passwords_do_not_match), ((EditText) dialog.findViewById(R.id.editText_confirm_password)).getError().toString());

        ((EditText) dialog.findViewById(R.id.editText_confirm_password)).setText("bob2027new");
        // With a matching confirmation the dialog finishes and the force flag is cleared.
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(dialog::isFinishing);
        assertFalse(UserPreferences.isForcePasswordChangeRequested());
    }

    @Test
    public void passwordCheckCountsAttemptsAndUnlocks() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        // Clearing the flag gives startIfLocked() a locked state; otherwise awaitStarted() would
        // find no check dialog.
        LoginPreferences.setAuthenticated(false);
        PasswordCheckDialogActivity.startIfLocked();
        Intent check = awaitStarted(RuntimeEnvironment.getApplication(), PasswordCheckDialogActivity.class);

        final Activity dialog = Robolectric.buildActivity(PasswordCheckDialogActivity.class, check).setup().get();
        final TextView attempts = (TextView) dialog.findViewById(R.id.textView_password_check_attempts);
        // The text is captured before the wrong attempt so the wait ends on any change; the plural
        // is then expected with a count of 2, used both as quantity and as format argument.
        final String before = attempts.getText().toString();
        ((EditText) dialog.findViewById(R.id.editText_password)).setText("wrong");
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> !attempts.getText().toString().equals(before));
        assertEquals(dialog.getResources().getQuantityString(R.plurals.n_attempts_left, 2, 2), attempts.getText().toString());
        assertFalse(LoginPreferences.isAuthenticated());

        ((EditText) dialog.findViewById(R.id.editText_password)).setText("alice2026");
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(dialog::isFinishing);
        assertTrue(LoginPreferences.isAuthenticated());
    }

    @Test
    public void signOutClearsTokensAndReturnsToSignIn() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        assertTrue(AuthManager.getAccessToken() != null);

        final Activity logout = Robolectric.buildActivity(LogoutProgressDialogActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // Either class counts, since awaitStarted() accepts any listed class.
        awaitStarted(app, EmptyActivity.class, LoginActivity.class);
        assertFalse(LoginPreferences.isLogged());

        assertNull(AuthManager.getAccessToken());
        assertTrue(android.text.TextUtils.isEmpty(UserPreferences.getUsername()));
    }

    /** Waits until the application starts an activity of one of these classes, and returns its intent. */
    private static Intent awaitStarted(final Application app, final Class<?>... classes) throws Exception
    {
        // A one-element array lets the lambda hand back the intent it found.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            // Started intents are drained until a match; non-matching ones are consumed and cannot
            // be found by a later call.
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null)
            {
                for (Class<?> c : classes)
                {
                    // Intents without a component are skipped instead of failing on null.
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(c.getName()))
                    {
                        found[0] = intent;
                    }
                }
            }
            // Returning false makes waitFor try again, picking up activities started in the
            // meantime.
            return found[0] != null;
        });
        return found[0];
    }
}
