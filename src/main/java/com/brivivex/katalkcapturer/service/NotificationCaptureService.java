package com.brivivex.katalkcapturer.service;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.preference.PreferenceManager;

import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.model.NotificationMessage;
import com.brivivex.katalkcapturer.ui.MessageNotification;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import java.util.Collections;
import java.util.Set;

import app.adapter.FloatingBubbleView;
import app.notification.NotificationCapturer;
import cache.BitmapCache;

/**
 * Android hands this service every posted notification; each one of another app, from the apps
 * chosen in the app list when any are chosen, is captured as a message of its room. While the
 * floating button is on and overlays are allowed, the bubble (made at the first such message, so
 * its windows are added with the permission in place) shows each captured message.
 */
public class NotificationCaptureService extends NotificationListenerService {
    private NotificationCapturer capturer;
    private NotificationMessage latestMessage;
    private FloatingBubbleView bubbleView;

    @Override
    public void onCreate() {
        super.onCreate();
        capturer = new NotificationCapturer();
        if (KatalkMoleSettings.isEnable(this, KatalkMoleSettings.SETTING_NOTIFICATION)) {
            new MessageNotification(this).enableNotification();
        }
    }

    @Override
    public void onDestroy() {
        capturer.close();
        if (bubbleView != null)
            bubbleView.close();
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        Set<String> chosenApps = PreferenceManager.getDefaultSharedPreferences(this)
                .getStringSet(KatalkMoleSettings.APP_LIST, Collections.emptySet());
        if (getPackageName().equals(packageName) || !chosenApps.isEmpty() && !chosenApps.contains(packageName)) {
            return;
        }
        Notification notification = sbn.getNotification();
        Bitmap profile = capturer.extractNotificationBitmap(this, notification);
        capturer.handleNotification(this, notification, packageName, profile, latestMessage,
                new NotificationCapturer.ResultCallback() {
                    @Override
                    public void onMessage(NotificationMessage message) {
                        latestMessage = message;
                        SecretMessageViewer.addUnread(message.getRoomName());
                        showOnBubble(message, profile);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }
                });
    }

    private void showOnBubble(NotificationMessage message, Bitmap profile) {
        if (!KatalkMoleSettings.isEnable(this, KatalkMoleSettings.SETTING_FLOATING_BUTTON)
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
            return;
        if (bubbleView == null) {
            bubbleView = new FloatingBubbleView(this);
            bubbleView.setImageCache(new BitmapCache());
        }
        bubbleView.cacheBitmap(message.getSenderName(), profile);
        bubbleView.showMessage(message);
    }
}
