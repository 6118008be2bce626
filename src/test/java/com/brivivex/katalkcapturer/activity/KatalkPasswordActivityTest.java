package com.brivivex.katalkcapturer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KatalkPasswordActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theLockGuardsTheMainScreenAndUnlocksOnlyWithTheStoredCode() {
        KatalkMoleSettings.setEnable(context, "Is fisrt running", false);
        KatalkMoleSettings.setEnable(context, KatalkMoleSettings.SETTING_ENABLE_LOCK, true);
        KatalkMoleSettings.setString(context, KatalkMoleSettings.SETTING_PASSWORD, "1234");
        ActivityController<FragmentMainActivity> main = Robolectric.buildActivity(FragmentMainActivity.class).setup();
        assertTrue(locked(main.get()));
        Intent lock = new Intent(context, KatalkPasswordActivity.class);

        KatalkPasswordActivity wrong = Robolectric.buildActivity(KatalkPasswordActivity.class, lock).setup().get();
        type(wrong, R.id.keypad_na, R.id.keypad_nb, R.id.keypad_nc, R.id.keypad_nc);
        assertFalse(wrong.isFinishing());
        KatalkPasswordActivity right = Robolectric.buildActivity(KatalkPasswordActivity.class, lock).setup().get();
        type(right, R.id.keypad_na, R.id.keypad_nb, R.id.keypad_nc, R.id.keypad_nd);
        assertTrue(right.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());

        main.pause().resume();
        assertFalse(locked(main.get()));
        main.pause().stop().start().resume();
        assertTrue(locked(main.get()));
        main.destroy();
    }

    @Test
    public void settingACodeTakesItTwice() {
        Intent setting = new Intent(context, KatalkPasswordActivity.class).putExtra("setting", true);
        KatalkPasswordActivity activity = Robolectric.buildActivity(KatalkPasswordActivity.class, setting).setup().get();
        type(activity, R.id.keypad_ne, R.id.keypad_nf, R.id.keypad_ng, R.id.keypad_nh);
        type(activity, R.id.keypad_ne, R.id.keypad_nf, R.id.keypad_ng, R.id.keypad_nj);
        assertEquals("0000", KatalkMoleSettings.getString(context, KatalkMoleSettings.SETTING_PASSWORD, "0000"));

        type(activity, R.id.keypad_ne, R.id.keypad_nf, R.id.keypad_ng, R.id.keypad_nh);
        assertEquals("5678", KatalkMoleSettings.getString(context, KatalkMoleSettings.SETTING_PASSWORD, "0000"));
        assertTrue(KatalkMoleSettings.isEnable(context, KatalkMoleSettings.SETTING_ENABLE_LOCK));
    }

    /** Whether the screen has started the lock screen since the last look. */
    private static boolean locked(Activity activity) {
        boolean locked = false;
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            locked |= KatalkPasswordActivity.class.getName().equals(started.getComponent().getClassName());
        }
        return locked;
    }

    private static void type(Activity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
