/*
 * Shows an AdDialog over a bare Robolectric activity and checks both of its buttons. The quit
 * button must hand itself to the callback given to the constructor. The review button must start
 * an ACTION_VIEW intent for the app's own store page.
 */
package com.brivivex.katalkcapturer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brivivex.katalkcapturer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AdDialogTest {
    @Test
    public void quitCallsBackAndReviewOpensTheStorePage() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AtomicReference<View> quit = new AtomicReference<>();
        // quit::set records the view the dialog passes to the callback, which lets assertSame
        // prove it is the quit button itself.
        AdDialog dialog = new AdDialog(activity, quit::set);
        dialog.show();

        View quitButton = dialog.findViewById(R.id.dialog_ad_btn_quit);
        quitButton.performClick();
        assertSame(quitButton, quit.get());

        dialog.findViewById(R.id.dialog_ad_btn_review).performClick();
        // The application shadow queues each intent passed to startActivity, and this reads the
        // one the review click started.
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.brivivex.katalkcapturer", store.getDataString());
    }
}
