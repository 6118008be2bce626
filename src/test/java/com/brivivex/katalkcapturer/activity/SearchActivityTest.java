/*
 * Tests SearchActivity: opening it from the room list and returning the tapped room, empty and
 * unmatched input, and avatar rebinding in result rows. Messages are captured through Captures,
 * and the search helper sets the keyword and clicks the search button over and over until the
 * result list shows the expected count. The chosen room comes back as a Bundle under the extra key
 * com.epiphany.notiarchive.extra.MESSAGE.
 */
package com.brivivex.katalkcapturer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivivex.katalkcapturer.Captures;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.model.NotificationMessage;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private static final String KAKAO = "com.kakao.talk";
    private final Captures captures = new Captures();

    @After
    public void tearDown() {
        captures.close();
    }

    @Test
    public void theRoomListSearchFindsTheMessagesHoldingTheKeywordAndReturnsTheTappedRoom() {
        KatalkMoleSettings.setEnable(RuntimeEnvironment.getApplication(), "Is fisrt running", false);
        // Two captures hold lunch in different case, so matching ignores case; Lee's newer one is
        // row 0.
        captures.capture(KAKAO, "Kim", "lunch at noon?", "Friends");
        captures.capture(KAKAO, "Park", "no thanks", "Park");
        captures.capture(KAKAO, "Lee", "LUNCH is on me", "Friends");
        FragmentMainActivity main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();

        // imageTwo starts SearchActivity for a result, and the test builds the search screen from
        // that same intent.
        main.findViewById(R.id.imageTwo).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), started.intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        RecyclerView list = search(search, "lunch", 2);
        assertEquals("LUNCH is on me", text(list.getChildAt(0), R.id.title));
        assertEquals("Friends", text(list.getChildAt(0), R.id.subtitle));
        assertEquals("Lee", text(list.getChildAt(0), R.id.time));

        // Row 1 is Kim's older message. Tapping it finishes the search with a bundle naming the
        // sender, package, room and group flag.
        list.getChildAt(1).performClick();
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        Bundle room = result.getBundleExtra("com.epiphany.notiarchive.extra.MESSAGE");
        assertEquals("Kim", room.getString("senderName"));
        assertEquals(KAKAO, room.getString("packageName"));
        assertEquals("Friends", room.getString("roomName"));
        assertTrue(room.getBoolean("group"));
        // The result is handed back to the main screen through receiveResult.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void anEmptyFieldRunsNoSearchAndNoMatchEmptiesTheListWithTheNotFoundMessage() {
        captures.capture(KAKAO, "Kim", "lunch at noon?", "Friends");
        captures.capture(KAKAO, "Park", "no thanks", "Park");
        // Built with no intent; no toast shows at start.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertNull(ShadowToast.getLatestToast());
        RecyclerView list = search(search, "noon", 1);
        // Holds the toast count after the first search, so the later checks compare against it.
        int toasts = ShadowToast.shownToastCount();

        EditText input = search.findViewById(R.id.searchInput);
        // An empty field with the button does nothing: the list keeps its one item and no toast
        // appears.
        input.setText("");
        search.findViewById(R.id.searchButton).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(toasts, ShadowToast.shownToastCount());

        input.setText("dinner");
        // Enter on the field also searches; dinner matches nothing, so not_found_search_result is
        // toasted and the list empties.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Captures.await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(search.getString(R.string.not_found_search_result), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aRowReboundToASenderWithoutPictureKeepsItsIconWhenThePreviousPictureLoads() {
        // Kim's message carries a picture; waiting for Kim's unread count waits until the capture
        // is stored.
        captures.post(KAKAO, Captures.notification("Kim", "lunch", "Kim").setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Captures.await(() -> SecretMessageViewer.getUnreadCount("Kim") > 0);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = search.findViewById(R.id.resultList);
        SearchActivity.SearchResultAdapter adapter = (SearchActivity.SearchResultAdapter) list.getAdapter();
        // The adapter is filled by hand and laid out, so Kim's avatar load starts and is still
        // running.
        adapter.addMessages(Collections.singletonList(new NotificationMessage("Kim", "lunch", "Kim", KAKAO, 1)));
        Captures.layOut(list);
        ImageView avatar = list.getChildAt(0).findViewById(R.id.avatar);
        Request load = new DrawableImageViewTarget(avatar).getRequest();
        assertTrue(load.isRunning());

        // Rebinding the row to Park, who has no picture, sets the fallback; when Kim's load ends,
        // the drawable must be the same object.
        adapter.clearMessages();
        adapter.addMessages(Collections.singletonList(new NotificationMessage("Park", "noon", "Park", KAKAO, 2)));
        Captures.layOut(list);
        Drawable icon = avatar.getDrawable();
        Captures.await(() -> !load.isRunning());
        assertSame(icon, avatar.getDrawable());
    }

    /** Searches until the search screen's Realm has caught up with the captured messages. */
    private static RecyclerView search(SearchActivity search, String keyword, int count) {
        ((EditText) search.findViewById(R.id.searchInput)).setText(keyword);
        RecyclerView list = search.findViewById(R.id.resultList);
        // Each try clicks search and runs the inner await. It succeeds only when both the
        // adapter's count and the laid-out children equal count.
        Captures.await(() -> {
            search.findViewById(R.id.searchButton).performClick();
            Captures.await(() -> true);
            return list.getAdapter().getItemCount() == count && list.getChildCount() == count;
        });
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
