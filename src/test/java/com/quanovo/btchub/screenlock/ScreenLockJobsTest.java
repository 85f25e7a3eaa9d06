/*
 * Drives the passcode lock through LockActivity. Each test signs in, writes the lock settings
 * straight into the shared preferences, starts MainActivity and catches the LockActivity intent it
 * starts. The first test sets a passcode against complexity rules and confirms it, then unlocks
 * with it, then signs out after four wrong tries. The second test checks the idle timeout and that
 * a timeout of 0 turns the lock off. The helpers type into the passcode field, press Done, run the
 * main looper and read back the labels.
 */
package com.quanovo.btchub.screenlock;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.authentication.LogoutProgressDialogActivity;
import com.quanovo.btchub.common.preferences.ScreenLockPreferences;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.mainactivity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreenLockJobsTest extends HubTestCase
{
    @Test
    public void firstStartSetsUpAPasscodeByTheRulesThenItUnlocksAndFourMissesSignOut() throws Exception
    {
        Intent main = signIn("alice@example.com", "alice2026");
        // The complexity value is a JSON array of rules. With total_characters 4 and total_numbers
        // 2, "ab1" fails on length (3 < 4), "abc1" fails on digits (1 < 2), and "ab12" passes
        // both.
        BasePreferences.getInstance().getSharedPreferences().edit().putInt("configuration_bundle_user_lock_screen_timeout", 30)
                .putString("configuration_bundle_pincode_complexity", "[{\"key\":\"total_characters\",\"min_value\":4},{\"key\":\"total_numbers\",\"min_value\":2}]").commit();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        LockActivity lock = start(lockStarted());
        assertEquals(lock.getString(R.string.set_passcode), text(lock, R.id.textView2));
        assertEquals(lock.getString(R.string.passcode_total_characters, 4), enter(lock, "ab1"));
        assertEquals(lock.getString(R.string.passcode_total_numbers, 2), enter(lock, "abc1"));
        // Enter on a hardware keyboard counts once, though the field hears it going down and up.
        EditText field = (EditText) lock.findViewById(R.id.editText);
        field.setText("ab12");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Idling runs the posted work, so the screen has moved on to the re-enter step before the
        // label is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(lock.getString(R.string.reenter_passcode), text(lock, R.id.textView2));
        enter(lock, "ab13");
        assertEquals(lock.getString(R.string.passcode_mismatch), text(lock, R.id.textView_message));
        // After the mismatch, "ab12" is entered twice more before the activity finishes and a PIN
        // lock is stored.
        enter(lock, "ab12");
        enter(lock, "ab12");
        waitFor(lock::isFinishing);
        assertTrue(ScreenLockPreferences.hasPinScreenlock());

        lock = start(new Intent(app(), LockActivity.class));
        assertEquals(lock.getString(R.string.enter_passcode), text(lock, R.id.textView2));
        enter(lock, "ab12");
        // The check comes only after 300 ms of looper time, so the unlock may finish on a delayed
        // post.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(lock.isFinishing());
        assertFalse(app().showLockOnResume);

        lock = start(new Intent(app(), LockActivity.class));
        // Attempts 1 to 3 each show the tries left, 4 - attempt, which gives 3, 2 and then 1. The
        // fourth wrong entry shows the logout message with 4.
        for (int attempt = 1; attempt < 4; attempt++)
        {
            assertEquals(lock.getString(R.string.incorrect_passcode_attempts, 4 - attempt), enter(lock, "9999"));
        }
        assertEquals(lock.getString(R.string.incorrect_passcode_attempts_logout, 4), enter(lock, "9999"));
        // One second of looper time passes before the logout activity is expected in the
        // started-activity queue.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LogoutProgressDialogActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void idleTimeoutLocksAndATimeoutOfZeroTurnsTheLockOff() throws Exception
    {
        Intent main = signIn("alice@example.com", "alice2026");
        BasePreferences.getInstance().getSharedPreferences().edit().putInt("configuration_bundle_user_lock_screen_timeout", 1).commit();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        lockStarted();
        // As after an unlock: the waiter brings the lock back once the user is idle past the timeout.
        app().setShowLockOnResume(false);
        // This waits for a new LockActivity intent, because the first one was already taken from
        // the queue by the call above.
        lockStarted();

        BasePreferences.getInstance().getSharedPreferences().edit().putInt("configuration_bundle_user_lock_screen_timeout", 0).commit();
        // Idling lets the app react to the preference change before lockEnabled is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(app().lockEnabled);
        // The lock on screen is told to close.
        assertTrue(start(lockStarted()).isFinishing());
    }

    /**
     * Takes started activities off the application's queue until one targets LockActivity, and
     * drops the intents for other activities on the way. The one-element array lets the lambda
     * store a result that the method returns. The loop condition stops taking intents once a match
     * is found, so later intents stay queued.
     */
    private static Intent lockStarted() throws Exception
    {
        final Intent[] lock = new Intent[1];
        waitFor(() -> {
            for (Intent i; lock[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null; )
            {
                // A non-lock intent sets null here, so the loop goes on to the next queued intent.
                lock[0] = LockActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return lock[0] != null;
        });
        return lock[0];
    }

    private static LockActivity start(Intent intent)
    {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test reads them.
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    /** Types the passcode, presses Done on the keyboard and returns the hint shown under the message. */
    private static String enter(LockActivity lock, String passcode)
    {
        EditText field = (EditText) lock.findViewById(R.id.editText);
        field.setText(passcode);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling lets the handler for the Done action run before the sub-message is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return text(lock, R.id.textView_submessage);
    }

    private static String text(LockActivity lock, int id)
    {
        return ((TextView) lock.findViewById(id)).getText().toString();
    }

    /**
     * Casts the Robolectric application to ControlApplication so the tests can read and set its
     * lock fields.
     */
    protected static ControlApplication app()
    {
        return (ControlApplication) RuntimeEnvironment.getApplication();
    }
}
