/*
 * Covers the code lock. With the lock setting on and a code stored, FragmentMainActivity starts
 * KatalkPasswordActivity; the tests type on its keypad, press back, or drive a fingerprint prompt
 * through ShadowBiometricPrompt. lockedMain stores the settings and builds the main screen,
 * lockScreen builds the lock screen from the intent that screen started, and lockStarted empties
 * the started-activity queue to find that intent. Typing na, nb, nc, nd matches the stored 1234,
 * while a sequence ending in nc does not.
 */
package com.brivivex.katalkcapturer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.biometric.BiometricPrompt;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class KatalkPasswordActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theLockGuardsTheMainScreenAndUnlocksOnlyWithTheStoredCode() {
        ActivityController<FragmentMainActivity> main = lockedMain();
        assertNotNull(lockStarted(main.get()));
        Intent lock = new Intent(context, KatalkPasswordActivity.class);

        // A wrong code leaves the lock screen open; the right one finishes it with RESULT_OK.
        KatalkPasswordActivity wrong = Robolectric.buildActivity(KatalkPasswordActivity.class, lock).setup().get();
        type(wrong, R.id.keypad_na, R.id.keypad_nb, R.id.keypad_nc, R.id.keypad_nc);
        assertFalse(wrong.isFinishing());
        KatalkPasswordActivity right = Robolectric.buildActivity(KatalkPasswordActivity.class, lock).setup().get();
        type(right, R.id.keypad_na, R.id.keypad_nb, R.id.keypad_nc, R.id.keypad_nd);
        assertTrue(right.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());

        // A pause and resume does not lock again, but going through stop and start does.
        main.pause().resume();
        assertNull(lockStarted(main.get()));
        main.pause().stop().start().resume();
        assertNotNull(lockStarted(main.get()));
        main.destroy();
    }

    @Test
    public void backOnTheLockScreenLeavesTheAppLocked() {
        KatalkPasswordActivity lock = lockScreen();
        // With the FINGER_PRINT setting off, the fingerprint view is hidden.
        assertEquals(View.GONE, lock.mFingerprintView.getVisibility());
        // Back does not finish the lock screen; it moves the task to the back, so the app stays
        // locked.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        assertTrue(shadowOf(lock).isTaskMovedToBack());
    }

    @Test
    public void withTheSwitchOnOnlyARecognisedFingerprintUnlocks() {
        KatalkMoleSettings.setEnable(context, KatalkMoleSettings.FINGER_PRINT, true);
        KatalkPasswordActivity lock = lockScreen();
        lock.mFingerprintView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled prompt leaves the lock up; a second click opens a new prompt whose success
        // finishes with RESULT_OK. The main looper is idled after each step so the callbacks run.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "cancel");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lock.isFinishing());

        lock.mFingerprintView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    /** The main screen with the lock on and the code 1234 stored. */
    private ActivityController<FragmentMainActivity> lockedMain() {
        KatalkMoleSettings.setEnable(context, "Is fisrt running", false);
        KatalkMoleSettings.setEnable(context, KatalkMoleSettings.SETTING_ENABLE_LOCK, true);
        KatalkMoleSettings.setString(context, KatalkMoleSettings.SETTING_PASSWORD, "1234");
        return Robolectric.buildActivity(FragmentMainActivity.class).setup();
    }

    /** The lock screen as the locked main screen starts it. */
    private KatalkPasswordActivity lockScreen() {
        ActivityController<FragmentMainActivity> main = lockedMain();
        Intent lock = lockStarted(main.get());
        // The main screen is destroyed once its lock intent is taken, and the lock screen is built
        // from that same intent.
        main.destroy();
        return Robolectric.buildActivity(KatalkPasswordActivity.class, lock).setup().get();
    }

    @Test
    public void settingACodeTakesItTwice() {
        Intent setting = new Intent(context, KatalkPasswordActivity.class).putExtra("setting", true);
        KatalkPasswordActivity activity = Robolectric.buildActivity(KatalkPasswordActivity.class, setting).setup().get();
        // In setting mode a second entry that differs from the first is rejected, so nothing is
        // stored and the default "0000" comes back.
        type(activity, R.id.keypad_ne, R.id.keypad_nf, R.id.keypad_ng, R.id.keypad_nh);
        type(activity, R.id.keypad_ne, R.id.keypad_nf, R.id.keypad_ng, R.id.keypad_nj);
        assertEquals("0000", KatalkMoleSettings.getString(context, KatalkMoleSettings.SETTING_PASSWORD, "0000"));

        // The mismatch keeps the first entry: a third entry equal to it stores 5678 and turns the
        // lock on.
        type(activity, R.id.keypad_ne, R.id.keypad_nf, R.id.keypad_ng, R.id.keypad_nh);
        assertEquals("5678", KatalkMoleSettings.getString(context, KatalkMoleSettings.SETTING_PASSWORD, "0000"));
        assertTrue(KatalkMoleSettings.isEnable(context, KatalkMoleSettings.SETTING_ENABLE_LOCK));
    }

    /** The lock screen that the screen has started since the last look, or null. */
    private static Intent lockStarted(Activity activity) {
        Intent lock = null;
        // Keeps the last matching intent, and empties the queue whether or not it finds one, so a
        // later call sees only newer starts.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (KatalkPasswordActivity.class.getName().equals(started.getComponent().getClassName())) lock = started;
        }
        return lock;
    }

    private static void type(Activity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
            // The main looper is idled after every key, so each press is handled before the next.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
