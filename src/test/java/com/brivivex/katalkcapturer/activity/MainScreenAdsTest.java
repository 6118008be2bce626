/*
 * Checks the main screen's banner and exit behaviour for free and premium users. setUp clears the
 * first-run flag so no help screen opens; each test idles the main looper after setup, reads
 * banner_container, and presses back through the OnBackPressedDispatcher.
 */
package com.brivivex.katalkcapturer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenAdsTest {
    @Before
    public void setUp() {
        KatalkMoleSettings.setEnable(RuntimeEnvironment.getApplication(), "Is fisrt running", false);
    }

    @Test
    public void leavingShowsTheExitSheetWhoseCloseFinishesAndWhoseCancelStays() {
        FragmentMainActivity main = Robolectric.setupActivity(FragmentMainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The banner was asked for after consent and failed to load; its box and the screen stay.
        ViewGroup banner = main.findViewById(R.id.banner_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The failed load is expected in the Crashlytics log tag, with a throwable whose message
        // contains "No fill".
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(log -> log.throwable != null && log.throwable.getMessage().contains("No fill")));

        // The first back shows the exit sheet, and its cancelButton dismisses it while the screen
        // stays. A second back shows the same sheet again, and its closeButton finishes the
        // activity.
        main.getOnBackPressedDispatcher().onBackPressed();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.cancelButton).performClick();
        assertFalse(sheet.isShowing());
        assertFalse(main.isFinishing());

        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.closeButton).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withPremiumNoBannerAndLeavingFinishesAtOnce() {
        // With PREMIUM on, the banner box is gone and empty, and back finishes at once without any
        // dialog.
        KatalkMoleSettings.setEnable(RuntimeEnvironment.getApplication(), KatalkMoleSettings.PREMIUM, true);
        FragmentMainActivity main = Robolectric.setupActivity(FragmentMainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup banner = main.findViewById(R.id.banner_container);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());

        main.getOnBackPressedDispatcher().onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());
    }
}
