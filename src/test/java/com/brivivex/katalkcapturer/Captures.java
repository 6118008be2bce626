package com.brivivex.katalkcapturer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.brivivex.katalkcapturer.service.NotificationCaptureService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Posts notifications to the capture service as Android does, and waits for what the app does
 * with them on its worker threads and main looper.
 */
public final class Captures {
    public final ServiceController<NotificationCaptureService> service =
            Robolectric.buildService(NotificationCaptureService.class).create();

    /** A notification posted now, by the wall clock. */
    public static Notification.Builder notification(String title, String text, String room) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text).setSubText(room);
    }

    public void post(String packageName, Notification.Builder builder) {
        service.get().onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                builder.build(), Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    /** Posts one message and waits until its room counts it as unread. */
    public void capture(String packageName, String title, String text, String room) {
        int before = SecretMessageViewer.getUnreadCount(room);
        post(packageName, notification(title, text, room));
        await(() -> SecretMessageViewer.getUnreadCount(room) > before);
    }

    public void close() {
        service.destroy();
        ((SecretMessageViewer) RuntimeEnvironment.getApplication()).clearAllUnread();
        SecretMessageViewer.setCurrentRoom(null);
    }

    /** Lays the view out at a tall size, so that every row or page is built. */
    public static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    /** Runs the main looper, where the app's async work reports back, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
