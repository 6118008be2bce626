package com.brivivex.katalkcapturer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivivex.katalkcapturer.Captures;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.model.MessageRoom;
import com.brivivex.katalkcapturer.model.NotificationMessage;
import com.brivivex.katalkcapturer.model.UserProfile;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;

import app.notification.RealmProvider;
import io.realm.kotlin.Realm;
import io.realm.kotlin.UpdatePolicy;
import kotlin.jvm.JvmClassMappingKt;

@RunWith(RobolectricTestRunner.class)
public class NotificationCaptureServiceTest {
    private static final String KAKAO = "com.kakao.talk";
    private final Captures captures = new Captures();
    private final Realm realm = RealmProvider.openRealm();

    @After
    public void tearDown() {
        captures.close();
        realm.close();
    }

    @Test
    public void capturesAPostedNotificationAsAMessageOfItsRoom() {
        Bitmap avatar = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.BLUE);
        captures.post(KAKAO, Captures.notification("Kim", "lunch at noon?", "Friends").setLargeIcon(avatar));

        Captures.await(() -> SecretMessageViewer.getUnreadCount("Friends") == 1 && count("Friends") == 1);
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
            captures.post(KAKAO, Captures.notification("Lee", "new", "Blocked" + type));
        }
        captures.post(KAKAO, Captures.notification("Park", "same", "Dup"));
        Captures.await(() -> SecretMessageViewer.getUnreadCount("Dup") == 1);
        captures.post(KAKAO, Captures.notification("Park", "same", "Dup"));
        SecretMessageViewer.setCurrentRoom("Open");
        captures.post(KAKAO, Captures.notification("Choi", "hi", "Open"));
        captures.post(KAKAO, Captures.notification("Choi", "last", "Done"));

        Captures.await(() -> SecretMessageViewer.getUnreadCount("Done") == 1 && count("Done") == 1);
        assertEquals(1, count("Dup") + count("Blocked1") + count("Blocked256"));
        assertEquals(1, count("Open"));
        assertEquals(0, SecretMessageViewer.getUnreadCount("Open"));
    }

    @Test
    public void storesAPhotoNotificationAsTheSavedPicture() {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        captures.post(KAKAO, Captures.notification("Kim", "photo", "Friends")
                .setStyle(new Notification.BigPictureStyle().bigPicture(picture)));

        Captures.await(() -> SecretMessageViewer.getUnreadCount("Friends") == 1 && count("Friends") == 1);
        String text = messages("Friends").get(0).getMessage();
        assertTrue(text, text.startsWith(">>IMG>"));
        assertTrue(new File(text.substring(6)).isFile());
    }

    @Test
    public void showsEachCapturedMessageOnTheFloatingBubbleWhileItIsOn() {
        KatalkMoleSettings.setEnable(RuntimeEnvironment.getApplication(), KatalkMoleSettings.SETTING_FLOATING_BUTTON, true);
        ShadowSettings.setCanDrawOverlays(true);
        Bitmap avatar = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.BLUE);
        captures.post(KAKAO, Captures.notification("Kim", "lunch at noon?", "Friends").setLargeIcon(avatar));
        Captures.await(() -> SecretMessageViewer.getUnreadCount("Friends") == 1);
        captures.post(KAKAO, Captures.notification("Lee", "sure", "Friends"));
        Captures.await(() -> SecretMessageViewer.getUnreadCount("Friends") == 2);

        View bubble = null, panel = null;
        WindowManager windowManager = (WindowManager) captures.service.get().getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (window.getId() == R.id.container_layout) bubble = window;
            if (window.getId() == R.id.card_view) panel = window;
        }
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("2", ((TextView) bubble.findViewById(R.id.caption_text)).getText().toString());
        RecyclerView list = panel.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("Kim", ((TextView) row.itemView.findViewById(R.id.message_sender)).getText().toString());
        assertEquals("lunch at noon?", ((TextView) row.itemView.findViewById(R.id.message_text)).getText().toString());
        ImageView rowAvatar = row.itemView.findViewById(R.id.message_avatar);
        assertEquals(Color.BLUE, ((BitmapDrawable) rowAvatar.getDrawable()).getBitmap().getPixel(10, 10));

        captures.service.destroy();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().isEmpty());
    }

    private long count(String room) {
        return realm.query(JvmClassMappingKt.getKotlinClass(NotificationMessage.class), "roomName == $0", new Object[]{room}).count().find();
    }

    private List<NotificationMessage> messages(String room) {
        return realm.query(JvmClassMappingKt.getKotlinClass(NotificationMessage.class), "roomName == $0", new Object[]{room}).find();
    }
}
