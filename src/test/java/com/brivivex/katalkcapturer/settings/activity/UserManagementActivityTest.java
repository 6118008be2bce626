/*
 * Checks that the user management screen lists only rooms of type 1, and that clicking one removes
 * it from the list. Two rooms are written to the Realm, and the Realm is closed, before the
 * activity is built. After the click the test waits for the list to empty and destroys the
 * activity. It then captures a KakaoTalk message into the room that was blocked.
 */
package com.brivivex.katalkcapturer.settings.activity;

import static com.brivivex.katalkcapturer.Captures.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import com.brivivex.katalkcapturer.Captures;
import com.brivivex.katalkcapturer.model.MessageRoom;
import com.brivivex.katalkcapturer.model.NotificationMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.notification.RealmProvider;
import io.realm.kotlin.Realm;
import io.realm.kotlin.UpdatePolicy;

@RunWith(RobolectricTestRunner.class)
public class UserManagementActivityTest {
    private static final String KAKAO = "com.kakao.talk";

    private final Captures captures = new Captures();

    @After
    public void tearDown() {
        captures.close();
    }

    @Test
    public void unblockingARoomLetsItsMessagesBeCapturedAgain() {
        Realm realm = RealmProvider.openRealm();
        for (String name : new String[]{"Blocked", "Open"}) {
            MessageRoom room = new MessageRoom(new NotificationMessage("Lee", "old", name, KAKAO, 1));
            // Only "Blocked" gets type 1, and the asserts below expect it to be the only room
            // listed.
            room.setType("Blocked".equals(name) ? 1 : 0);
            // UpdatePolicy.ALL overwrites any stored object with the same primary key instead of
            // failing on a duplicate.
            realm.writeBlocking(r -> r.copyToRealm(room, UpdatePolicy.ALL));
        }
        realm.close();

        ActivityController<UserManagementActivity> controller = Robolectric.buildActivity(UserManagementActivity.class).setup();
        ListView list = (ListView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getCount());
        assertEquals("Blocked", list.getItemAtPosition(0));

        shadowOf(list).performItemClick(0);
        // Waits on the condition instead of asserting it at once, so the removal that the click
        // triggers need not finish within the click.
        await(() -> list.getCount() == 0);
        // The screen is destroyed before the capture, so the capture runs with the activity gone.
        controller.destroy();

        captures.capture(KAKAO, "Kim", "hello", "Blocked");
    }
}
