package com.brivivex.katalkcapturer;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.brivivex.katalkcapturer.database.MessageDBHelper;
import com.brivivex.katalkcapturer.model.CapturedMessage;
import com.brivivex.katalkcapturer.model.NotificationMessage;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.notification.NotificationCapturer;
import app.notification.RealmProvider;
import kotlin.Unit;

/**
 * The application: opens the Realm folder, and keeps the unread count of each room and the room
 * that is open on screen.
 */
public class SecretMessageViewer extends Application {
    private static final Map<String, Integer> sUnreadCounts = new HashMap<>();
    private static String sCurrentRoom;

    @Override
    public void onCreate() {
        super.onCreate();
        RealmProvider.init(this);
        applyTheme(PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "default"));
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (activity != null) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /**
     * "light" and "dark" fix the theme; any other value follows the system.
     */
    public static void applyTheme(String mode) {
        if ("light".equals(mode)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if ("dark".equals(mode)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    public static synchronized int getUnreadCount(String room) {
        Integer count = sUnreadCounts.get(room);
        return count == null ? 0 : count;
    }

    /**
     * Counts one more unread message, unless the room is the one open on screen.
     */
    public static synchronized void addUnread(String room) {
        if (room != null && !room.equals(sCurrentRoom)) {
            sUnreadCounts.put(room, getUnreadCount(room) + 1);
        }
    }

    public static synchronized void clearUnread(String room) {
        sUnreadCounts.remove(room);
    }

    public synchronized void clearAllUnread() {
        sUnreadCounts.clear();
    }

    /**
     * The room shown on screen, whose new messages count as read; null when none is open.
     */
    public static synchronized void setCurrentRoom(String room) {
        sCurrentRoom = room;
    }

    /**
     * The app's own rooms, seeded on the first run, where the user may write notes.
     */
    public boolean isSecretRoom(String room) {
        return getString(R.string.decoy_room).equals(room) || getString(R.string.notice_room).equals(room)
                || getString(R.string.onlyfor299_00).equals(room);
    }

    /**
     * Stores a message written in the app, with its room.
     */
    public void saveMessage(NotificationMessage message) {
        NotificationCapturer capturer = new NotificationCapturer();
        capturer.saveMessages(Collections.singletonList(message), () -> {
            capturer.close();
            return Unit.INSTANCE;
        });
    }

    /**
     * Stores a reply written in card mode in msg_data and posts it on EventBus, where the card shows
     * it; false when the row could not be stored.
     */
    public boolean sendReply(CapturedMessage reply) {
        ContentValues values = new ContentValues();
        values.put("app_name", reply.getAppName());
        values.put("sender_name", reply.getSenderName());
        values.put("msg", reply.getMessage());
        values.put("receive_time", reply.getReceiveTime());
        values.put("group_id", reply.getGroupName());
        if (MessageDBHelper.getInstance(this).getWritableDatabase()
                .insert("msg_data", null, values) == -1) {
            return false;
        }
        EventBus.getDefault().post(reply);
        return true;
    }

    /**
     * Requests the banner ad of the card screen.
     */
    public static void setupAdView(AdView adView) {
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.loadAd(new AdRequest.Builder().build());
    }
}
