/*
 * Checks that creating NotificationCaptureService with the notification setting on posts
 * notification 617. That notification must be ongoing, carry R.string.noti_message as its text,
 * and open FragmentMainActivity when tapped. It also checks that
 * MessageNotification.disableNotification removes it again.
 */
package com.brivivex.katalkcapturer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.activity.FragmentMainActivity;
import com.brivivex.katalkcapturer.service.NotificationCaptureService;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {
    @Test
    public void theCaptureServicePostsTheOngoingNotificationThatOpensTheMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowNotificationManager manager = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The setting is switched on before the service exists, because the notification is
        // expected during creation.
        KatalkMoleSettings.setEnable(context, KatalkMoleSettings.SETTING_NOTIFICATION, true);
        // create() runs only onCreate, so the notification has to be posted there, not in
        // onStartCommand or on binding.
        Robolectric.buildService(NotificationCaptureService.class).create();

        Notification posted = manager.getNotification(617);
        // FLAG_ONGOING_EVENT is a bit in flags, so it is tested with a mask rather than equality.
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(context.getString(R.string.noti_message), shadowOf(posted).getContentText().toString());
        // getSavedIntent returns the Intent wrapped by the PendingIntent, and its component names
        // the screen a tap opens.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(FragmentMainActivity.class.getName(), opens.getComponent().getClassName());

        // A new MessageNotification removes it, not the instance that posted it, so removal must
        // not depend on state held by the posting object.
        new MessageNotification(context).disableNotification();
        assertNull(manager.getNotification(617));
    }
}
