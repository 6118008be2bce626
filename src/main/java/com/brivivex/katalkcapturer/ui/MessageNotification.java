/*
 * Posts and removes an ongoing, low-importance notification whose tap brings FragmentMainActivity
 * forward. Both methods use the fixed NOTIFICATION_ID, so repeated enableNotification calls
 * replace a single notification, and disableNotification removes it.
 */
package com.brivivex.katalkcapturer.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.activity.FragmentMainActivity;

public class MessageNotification {
    public static final int NOTIFICATION_ID = 617;
    private NotificationManager mNotificationManager;
    private Context mContext;

    public MessageNotification(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void enableNotification() {
        Intent intent = new Intent(
                mContext, FragmentMainActivity.class);
        // SINGLE_TOP hands the intent to an existing top instance through onNewIntent instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE is
        // required from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Resources res = mContext.getResources();

        // Channels exist only from Android 8 on. Re-creating the "message" channel keeps the
        // importance it had when first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel("message",
                    res.getString(R.string.channel_message), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mContext, "message");
        builder.setSmallIcon(R.drawable.noti_icon_small);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(res.getString(R.string.app_name));
        builder.setContentText(res.getString(R.string.noti_message));
        builder.setAutoCancel(false);
        // Because it is ongoing and not auto-cancelled, the notification survives swipes and taps;
        // only disableNotification clears it.
        builder.setOngoing(true);
        builder.setContentIntent(pendingIntent);

        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void disableNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
