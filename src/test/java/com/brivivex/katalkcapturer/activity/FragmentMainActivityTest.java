/*
 * Drives the main room list on Robolectric: notifications go in through Captures and are stored in
 * Realm, then FragmentMainActivity is started and its RecyclerView rows, the fragment opened by a
 * tap, and the Realm records after deletes or toggles are checked. A Realm from RealmProvider is
 * shared with the room and profiles helpers, which read the stored MessageRoom and UserProfile
 * objects directly. Most tests first turn off the "Is fisrt running" flag, so the first-run flow,
 * which has its own test, does not start the help screen. Both captures and realm are closed after
 * every test.
 */
package com.brivivex.katalkcapturer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivex.katalkcapturer.Captures;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.model.MessageRoom;
import com.brivivex.katalkcapturer.model.NotificationMessage;
import com.brivivex.katalkcapturer.model.UserProfile;
import com.brivivex.katalkcapturer.service.NotificationCaptureService;
import com.brivivex.katalkcapturer.settings.activity.ExplainActivity;
import com.brivivex.katalkcapturer.settings.activity.ExplainAlertActivity;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.chat.MessageFragment;
import app.notification.RealmProvider;
import io.realm.kotlin.Realm;
import kotlin.jvm.JvmClassMappingKt;

@RunWith(RobolectricTestRunner.class)
public class FragmentMainActivityTest {
    private static final String KAKAO = "com.kakao.talk";
    private final Captures captures = new Captures();
    /**
     * Opened once per test instance and closed in tearDown; the helpers below query it for what
     * the app has stored.
     */
    private final Realm realm = RealmProvider.openRealm();

    @After
    public void tearDown() {
        captures.close();
        realm.close();
    }

    @Test
    public void roomListShowsCapturedRoomsNewestFirstWithUnreadBadgesAndOpensOne() {
        KatalkMoleSettings.setEnable(RuntimeEnvironment.getApplication(), "Is fisrt running", false);
        // Two messages go to the group room Friends and one to Park, whose room name equals the
        // sender, so Park is the direct room.
        captures.capture(KAKAO, "Kim", "hi all", "Friends");
        captures.capture(KAKAO, "Lee", "see you", "Friends");
        captures.capture(KAKAO, "Park", "call me", "Park");

        ActivityController<FragmentMainActivity> main = start();
        // Only two rows are expected, because the two Friends captures fold into one room.
        RecyclerView list = awaitRooms(main, 2);

        // The newest capture, Park, comes first. The row shows the room name in R.id.time, the
        // last message in R.id.name and the unread count in R.id.title.
        View direct = list.getChildAt(0);
        assertEquals("Park", text(direct, R.id.time));
        assertEquals("call me", text(direct, R.id.name));
        assertEquals("1", text(direct, R.id.title));
        // In the direct room the sender view R.id.message is hidden, while the group row shows its
        // last sender, Lee, there with an unread count of 2.
        assertEquals(View.INVISIBLE, direct.findViewById(R.id.message).getVisibility());
        View group = list.getChildAt(1);
        assertEquals("Friends", text(group, R.id.time));
        assertEquals("Lee", text(group, R.id.message));
        assertEquals("2", text(group, R.id.title));

        // Clicking the header opens the room as a MessageFragment whose arguments carry the room
        // name and a group flag.
        group.findViewById(R.id.headerLayout).performClick();
        Captures.await(() -> true);
        Fragment room = main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(room instanceof MessageFragment);
        assertEquals("Friends", room.getArguments().getString("roomName"));
        assertTrue(room.getArguments().getBoolean("group"));
    }

    @Test
    public void aRoomWhosePictureIsGoneKeepsTheFallbackIcon() {
        KatalkMoleSettings.setEnable(RuntimeEnvironment.getApplication(), "Is fisrt running", false);
        // The large icon gives the room a stored profile picture; deleting that file afterwards
        // makes the row's picture load fail.
        captures.post(KAKAO, Captures.notification("Park", "call me", "Park").setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Captures.await(() -> room("Park") != null && room("Park").getProfilePath() != null);
        assertTrue(new File(room("Park").getProfilePath()).delete());

        ImageView avatar = awaitRooms(start(), 1).getChildAt(0).findViewById(R.id.avatar);
        // The request Glide keeps on the avatar view is read back so the test can wait for it to
        // stop running; the view must still hold a drawable afterwards.
        Request load = new DrawableImageViewTarget(avatar).getRequest();
        Captures.await(() -> !load.isRunning());
        assertNotNull(avatar.getDrawable());
    }

    @Test
    public void anAvatarReboundToARoomWithoutPictureKeepsItsIconWhenTheEarlierPictureLoads() {
        captures.post(KAKAO, Captures.notification("Park", "call me", "Park").setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Captures.await(() -> room("Park") != null && room("Park").getProfilePath() != null);
        ImageView avatar = new ImageView(RuntimeEnvironment.getApplication());
        avatar.setLayoutParams(new ViewGroup.LayoutParams(8, 8));
        // The avatar is first bound to Park's picture, which starts a Glide load whose request is
        // kept.
        room("Park").loadProfile(avatar);
        Request load = new DrawableImageViewTarget(avatar).getRequest();

        // Rebinding to a MessageRoom with no picture sets the fallback icon; once the earlier load
        // ends, the very same drawable object must still be shown.
        new MessageRoom().loadProfile(avatar);
        Drawable icon = avatar.getDrawable();
        Captures.await(() -> !load.isRunning());
        assertSame(icon, avatar.getDrawable());
    }

    @Test
    public void anOpenRoomMarksWhereItsUnreadMessagesBeginAndLeavingItReadsThem() {
        KatalkMoleSettings.setEnable(RuntimeEnvironment.getApplication(), "Is fisrt running", false);
        // Nine Kim messages give Friends an unread count of 9, and Team gets one message.
        for (int i = 0; i < 9; i++) {
            captures.capture(KAKAO, "Kim", "message " + i, "Friends");
        }
        captures.capture(KAKAO, "Lee", "hi", "Team");
        ActivityController<FragmentMainActivity> main = start();
        // Friends was captured before Team, so it is row 1.
        awaitRooms(main, 2).getChildAt(1).findViewById(R.id.headerLayout).performClick();

        // Waits until the message list exists, has an adapter and shows at least one child.
        Captures.await(() -> {
            RecyclerView messages = main.get().findViewById(R.id.listView);
            return messages != null && messages.getAdapter() != null && messages.getChildCount() > 0;
        });
        RecyclerView messages = main.get().findViewById(R.id.listView);
        // The list is laid out before the holder at position 0 is looked up.
        Captures.layOut(messages);
        // With all nine messages unread, the first row shows the footerText marker where the
        // unread messages begin.
        assertEquals(View.VISIBLE, messages.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.footerText).getVisibility());
        assertEquals(9, SecretMessageViewer.getUnreadCount("Friends"));

        // Popping the room fragment marks Friends read, taking it to 0, and leaves Team's count at
        // 1.
        main.get().getSupportFragmentManager().popBackStackImmediate();
        assertEquals(0, SecretMessageViewer.getUnreadCount("Friends"));
        assertEquals(1, SecretMessageViewer.getUnreadCount("Team"));
        captures.capture(KAKAO, "Kim", "again", "Friends");
    }

    @Test
    public void firstRunSeedsTheWelcomeRoomsAndOpensTheHelpScreenOnce() {
        // The first-run flag is left as it is, so the first start launches HelpActivityForKitKat
        // and seeds three rooms holding five NotificationMessage records in all.
        ActivityController<FragmentMainActivity> main = start();
        Intent help = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(HelpActivityForKitKat.class.getName(), help.getComponent().getClassName());
        awaitRooms(main, 3);
        Captures.await(() -> realm.query(JvmClassMappingKt.getKotlinClass(NotificationMessage.class), "TRUEPREDICATE",
                new Object[0]).count().find() == 5);

        // Once the help screen has run and finished, a second start opens ExplainActivity instead.
        Robolectric.buildActivity(HelpActivityForKitKat.class).setup().get().finish();
        ActivityController<FragmentMainActivity> again = start();
        assertEquals(ExplainActivity.class.getName(),
                shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messengersOnlyFilterAndTheRoomFlagToggle() {
        KatalkMoleSettings.setEnable(RuntimeEnvironment.getApplication(), "Is fisrt running", false);
        captures.capture(KAKAO, "Kim", "hi", "Friends");
        // The capture from a package that is not a messenger is stored but hidden while the filter
        // is on, so only one row shows.
        captures.capture("com.example.mail", "Shop", "sale", "Shop");
        ActivityController<FragmentMainActivity> main = start();
        RecyclerView list = awaitRooms(main, 1);
        assertEquals("Friends", text(list.getChildAt(0), R.id.time));

        // Tapping first_radio shows the rooms of all apps and stores false under
        // all_app_type_message.
        main.get().findViewById(R.id.first_radio).performClick();
        awaitRooms(main, 2);
        assertFalse(KatalkMoleSettings.getEnable(main.get(), "all_app_type_message", true));

        // Row 1 is Friends, the older room; each click on its shareButton flips the stored type,
        // first to 1 and then back to 0.
        list.getChildAt(1).findViewById(R.id.shareButton).performClick();
        Captures.await(() -> room("Friends").getType() == 1);
        list.getChildAt(1).findViewById(R.id.shareButton).performClick();
        Captures.await(() -> room("Friends").getType() == 0);
    }

    @Test
    public void theAppGuideOpensNotificationAccessWithItsExplanation() {
        KatalkMoleSettings.setEnable(RuntimeEnvironment.getApplication(), "Is fisrt running", false);
        FragmentMainActivity main = start().get();
        // The guide menu item leads to a dialog with a negativeButton; the loop below empties the
        // started-activity queue, so later reads see only what the click starts.
        shadowOf(main).clickMenuItem(R.id.action_app_guide);
        Captures.await(() -> main.findViewById(R.id.negativeButton) != null);
        while (shadowOf(main).getNextStartedActivity() != null) ;

        main.findViewById(R.id.negativeButton).performClick();
        // The click opens the system notification-listener settings, and after 500 ms of
        // main-looper time ExplainAlertActivity follows.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ExplainAlertActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNotificationAccessButNoOverlayTheRoomListAsksForTheOverlay() {
        KatalkMoleSettings.setEnable(RuntimeEnvironment.getApplication(), "Is fisrt running", false);
        // Writing the service's flattened component name into enabled_notification_listeners makes
        // notification access appear granted; with no overlay permission, the start shows the
        // need_overlay_body dialog.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(RuntimeEnvironment.getApplication(), NotificationCaptureService.class).flattenToString());
        FragmentMainActivity main = start().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.need_overlay_body),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void anEmptyListHasNoAdapter() {
        KatalkMoleSettings.setEnable(RuntimeEnvironment.getApplication(), "Is fisrt running", false);
        // With no rooms stored, the list never gets an adapter.
        RecyclerView list = start().get().findViewById(R.id.recyclerView);
        Captures.await(() -> true);
        assertNull(list.getAdapter());
    }

    @Test
    public void deletingTheLastRoomEmptiesTheList() {
        KatalkMoleSettings.setEnable(RuntimeEnvironment.getApplication(), "Is fisrt running", false);
        captures.capture(KAKAO, "Kim", "hi", "Friends");
        RecyclerView list = awaitRooms(start(), 1);

        // Every MessageRoom is deleted directly in Realm; the list still has its adapter, and its
        // item count must drop to 0.
        realm.writeBlocking(r -> {
            r.delete(r.query(JvmClassMappingKt.getKotlinClass(MessageRoom.class), "TRUEPREDICATE", new Object[0]).find());
            return null;
        });
        Captures.await(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void deleteRoomActivityDeletesThePickedRoomsWithTheirMessagesAndSenders() {
        captures.capture(KAKAO, "Kim", "hi", "Friends");
        captures.capture(KAKAO, "Lee", "yo", "Team");
        // DeleteRoomActivity lists the newest room first, Team, then Friends.
        ActivityController<DeleteRoomActivity> controller = Robolectric.buildActivity(DeleteRoomActivity.class).setup();
        ListView rooms = controller.get().findViewById(R.id.roomList);
        Captures.await(() -> rooms.getCount() == 2);
        assertEquals("Team", rooms.getItemAtPosition(0));

        // Checking Team and pressing deleteRoomsButton finishes the activity. Realm then loses the
        // room, Lee's profile and Lee's message, leaving Friends' one message and Kim's profile.
        rooms.setItemChecked(0, true);
        controller.get().findViewById(R.id.deleteRoomsButton).performClick();
        Captures.await(() -> controller.get().isFinishing());

        Captures.await(() -> room("Team") == null && profiles("Lee") == 0);
        assertEquals(1L, (long) realm.query(JvmClassMappingKt.getKotlinClass(NotificationMessage.class),
                "TRUEPREDICATE", new Object[0]).count().find());
        assertEquals(1L, profiles("Kim"));
    }

    private static ActivityController<FragmentMainActivity> start() {
        // setup takes the activity through create, start and resume before returning the
        // controller.
        return Robolectric.buildActivity(FragmentMainActivity.class).setup();
    }

    /**
     * Waits until the room list has an adapter with exactly count items and at least one child
     * laid out, so callers can index rows.
     */
    private static RecyclerView awaitRooms(ActivityController<FragmentMainActivity> main, int count) {
        RecyclerView list = main.get().findViewById(R.id.recyclerView);
        Captures.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.getChildCount() > 0);
        return list;
    }

    private MessageRoom room(String name) {
        // first().find() gives null when no room has that name, which the waits above rely on.
        return realm.query(JvmClassMappingKt.getKotlinClass(MessageRoom.class), "roomName == $0",
                new Object[]{name}).first().find();
    }

    private long profiles(String sender) {
        return realm.query(JvmClassMappingKt.getKotlinClass(UserProfile.class), "userName == $0",
                new Object[]{sender}).count().find();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
