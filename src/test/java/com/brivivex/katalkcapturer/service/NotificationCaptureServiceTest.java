package com.brivivex.katalkcapturer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.model.MessageRoom;
import com.brivivex.katalkcapturer.model.NotificationMessage;
import com.brivivex.katalkcapturer.model.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.notification.RealmProvider;
import io.realm.kotlin.Realm;
import io.realm.kotlin.UpdatePolicy;
import kotlin.jvm.JvmClassMappingKt;

@RunWith(RobolectricTestRunner.class)
public class NotificationCaptureServiceTest {
    private static final String KAKAO = "com.kakao.talk";
    private ServiceController<NotificationCaptureService> controller;
    private Realm realm;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(NotificationCaptureService.class).create();
        realm = RealmProvider.openRealm();
        SecretMessageViewer.setCurrentRoom(null);
    }

    @After
    public void tearDown() {
        controller.destroy();
        realm.close();
        ((SecretMessageViewer) RuntimeEnvironment.getApplication()).clearAllUnread();
    }

    @Test
    public void capturesAPostedNotificationAsAMessageOfItsRoom() {
        Bitmap avatar = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.BLUE);
        post(notification("Kim", "lunch at noon?", "Friends").setLargeIcon(avatar));

        await(() -> SecretMessageViewer.getUnreadCount("Friends") == 1);
        NotificationMessage message = messages("Friends").get(0);
        assertEquals("Kim", message.getSenderName());
        assertEquals("lunch at noon?", message.getMessage());
        assertEquals(KAKAO, message.getPackageName());
        MessageRoom room = realm.query(JvmClassMappingKt.getKotlinClass(MessageRoom.class), "roomName == $0", new Object[]{"Friends"}).first().find();
        assertEquals("Kim", room.getSenderName());
        assertEquals("lunch at noon?", room.getMessage());
        UserProfile profile = realm.query(JvmClassMappingKt.getKotlinClass(UserProfile.class), "userName == $0", new Object[]{"Kim"}).first().find();
        assertEquals(KAKAO, profile.getAppName());
        assertTrue(new File(profile.getProfilePath()).isFile());
        assertEquals(Color.BLUE, profile.getCenterPixel());
        assertEquals(room.getProfilePath(), profile.getProfilePath());
    }

    @Test
    public void skipsBlockedRoomsAndDuplicatesAndCountsNothingForTheOpenRoom() {
        for (int type : new int[]{1, 256}) {
            MessageRoom blocked = new MessageRoom(new NotificationMessage("Lee", "old", "Blocked" + type, KAKAO, 1));
            blocked.setType(type);
            realm.writeBlocking(r -> r.copyToRealm(blocked, UpdatePolicy.ALL));
            post(notification("Lee", "new", "Blocked" + type));
        }
        post(notification("Park", "same", "Dup"));
        await(() -> SecretMessageViewer.getUnreadCount("Dup") == 1);
        post(notification("Park", "same", "Dup"));
        SecretMessageViewer.setCurrentRoom("Open");
        post(notification("Choi", "hi", "Open"));
        post(notification("Choi", "last", "Done"));

        await(() -> SecretMessageViewer.getUnreadCount("Done") == 1);
        assertEquals(1, count("Dup") + count("Blocked1") + count("Blocked256"));
        assertEquals(1, count("Open"));
        assertEquals(0, SecretMessageViewer.getUnreadCount("Open"));
    }

    @Test
    public void storesAPhotoNotificationAsTheSavedPicture() {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        post(notification("Kim", "photo", "Friends")
                .setStyle(new Notification.BigPictureStyle().bigPicture(picture)));

        await(() -> SecretMessageViewer.getUnreadCount("Friends") == 1);
        String text = messages("Friends").get(0).getMessage();
        assertTrue(text, text.startsWith(">>IMG>"));
        assertTrue(new File(text.substring(6)).isFile());
    }

    private Notification.Builder notification(String title, String text, String room) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text).setSubText(room);
    }

    private void post(Notification.Builder builder) {
        controller.get().onNotificationPosted(new StatusBarNotification(KAKAO, KAKAO, 1, null, 0, 0,
                builder.build(), Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private long count(String room) {
        return realm.query(JvmClassMappingKt.getKotlinClass(NotificationMessage.class), "roomName == $0", new Object[]{room}).count().find();
    }

    private List<NotificationMessage> messages(String room) {
        return realm.query(JvmClassMappingKt.getKotlinClass(NotificationMessage.class), "roomName == $0", new Object[]{room}).find();
    }

    /** Runs the main looper, where the capture reports back, until the condition holds. */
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
