package com.brivivex.katalkcapturer.service;

import android.app.Notification;
import android.graphics.Bitmap;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.preference.PreferenceManager;

import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.model.NotificationMessage;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import java.util.Collections;
import java.util.Set;

import app.notification.NotificationCapturer;

/**
 * Android hands this service every posted notification; each one of another app, from the apps
 * chosen in the app list when any are chosen, is captured as a message of its room.
 */
public class NotificationCaptureService extends NotificationListenerService {
    private NotificationCapturer capturer;
    private NotificationMessage latestMessage;

    @Override
    public void onCreate() {
        super.onCreate();
        capturer = new NotificationCapturer();
    }

    @Override
    public void onDestroy() {
        capturer.close();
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
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }
                });
    }
}
