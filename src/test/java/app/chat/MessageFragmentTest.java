/*
 * Drives the room screen of FragmentMainActivity under Robolectric through RoomScreen, which is
 * given messages by sender, text, room and time and opens a room by name and package. The tests
 * check row order and columns, in-room search, calendar ranges, export to a picked document, notes
 * in the app's own room, deleting one message or a whole room, and how a rebound row keeps its
 * icon. setUp makes a fresh RoomScreen for each test and tearDown closes it.
 */
package app.chat;

import static app.chat.RoomScreen.KAKAO;
import static app.chat.RoomScreen.at;
import static app.chat.RoomScreen.confirmLatestDialog;
import static app.chat.RoomScreen.rows;
import static app.chat.RoomScreen.texts;
import static com.brivivex.katalkcapturer.Captures.await;
import static com.brivivex.katalkcapturer.Captures.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.activity.FragmentMainActivity;
import com.brivivex.katalkcapturer.model.MessageRoom;
import com.brivivex.katalkcapturer.model.NotificationMessage;
import com.brivivex.katalkcapturer.model.UserProfile;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.adapter.MessageAdapter2;
import io.realm.kotlin.UpdatePolicy;
import kotlin.jvm.JvmClassMappingKt;

@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
    /**
     * Recreated by setUp for every test and closed by tearDown, so stored messages do not leak
     * between tests.
     */
    private RoomScreen screen;

    @Before
    public void setUp() {
        screen = new RoomScreen();
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void aRoomOfCapturedMessagesShowsThemInOrderWithSenderTimeAndDateHeader() {
        screen.store("Park", "old news", "Friends", at(2024, 3, 1, 9, 0, 0, 0));
        screen.store("Kim", "hello", "Friends", at(2024, 3, 2, 10, 0, 0, 0));
        screen.store("Kim", "again", "Friends", at(2024, 3, 2, 10, 0, 30, 0));
        screen.store("Lee", "hi", "Friends", at(2024, 3, 2, 10, 5, 0, 0));
        // This message is in another room, Family, so it must not appear when Friends is opened;
        // the count of four rows checks that.
        screen.store("Kim", "elsewhere", "Family", at(2024, 3, 2, 11, 0, 0, 0));

        FragmentMainActivity activity = screen.open("Friends", KAKAO);
        List<View> rows = rows(activity, 4);

        assertEquals(Arrays.asList("old news", "hello", "again", "hi"), texts(rows, R.id.bodyText));
        // Of Kim's two messages 30 s apart, the first row shows only the sender and the second
        // only the time: the name is given once at the start of a run and the minute once at its
        // end. The views with ids timeText and senderText hold the sender and the time
        // respectively.
        assertEquals(Arrays.asList("Park", "Kim", null, "Lee"), texts(rows, R.id.timeText));
        assertEquals(Arrays.asList("AM 09:00", null, "AM 10:00", "AM 10:05"), texts(rows, R.id.senderText));
        // A date header sits on the first row of each day, as year.month.day and weekday;
        // 2024-03-01 was a Friday.
        assertEquals(Arrays.asList("2024.03.01 Fri", "2024.03.02 Sat", null, null), texts(rows, R.id.titleText));
        EditText field = activity.findViewById(R.id.searchField);
        // In a room captured from another app the field is disabled and its hint says typing is
        // for notes only.
        assertFalse(field.isEnabled());
        assertEquals(activity.getString(R.string.hint_notes_only), field.getHint().toString());
    }

    @Test
    public void searchInTheRoomShowsTheMatchesAndKeepsTheListWhenNothingMatches() {
        screen.store("Kim", "apple pie", "Friends", at(2024, 3, 2, 10, 0, 0, 0));
        screen.store("Lee", "banana", "Friends", at(2024, 3, 2, 10, 1, 0, 0));
        screen.store("Kim", "apple juice", "Friends", at(2024, 3, 2, 10, 2, 0, 0));
        FragmentMainActivity activity = screen.open("Friends", KAKAO);
        rows(activity, 3);
        EditText field = activity.findViewById(R.id.searchField);
        View searchButton = activity.findViewById(R.id.thirdButton);

        // thirdButton is tapped before and after typing; the second tap, with apple in the field,
        // leaves the two matching rows.
        searchButton.performClick();
        field.setText("apple");
        searchButton.performClick();
        assertEquals(Arrays.asList("apple pie", "apple juice"), texts(rows(activity, 2), R.id.bodyText));

        field.setText("cherry");
        searchButton.performClick();
        // A search with no match shows a toast and leaves the earlier two results in place instead
        // of emptying the list.
        await(() -> "No messages found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, rows(activity, 2).size());

        // fourthButton brings back all three messages of the room.
        activity.findViewById(R.id.fourthButton).performClick();
        assertEquals(3, rows(activity, 3).size());
    }

    @Test
    public void aCalendarRangeShowsTheMessagesOfBothEndDaysWhole() {
        // Days are taken from the current month so that the calendar's day views for them can be
        // found by tag.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        long day1 = at(year, month, 1, 0, 0, 0, 0);
        // before lies 1 ms before day 1 begins and after exactly at the start of day 3, while
        // first and last are 1 s into day 1 and in the last millisecond of day 2, so only the two
        // inner messages fall in the range.
        screen.store("Kim", "before", "Friends", day1 - 1);
        screen.store("Kim", "first", "Friends", day1 + 1000);
        screen.store("Kim", "last", "Friends", at(year, month, 2, 23, 59, 59, 999));
        screen.store("Kim", "after", "Friends", at(year, month, 3, 0, 0, 0, 0));
        FragmentMainActivity activity = screen.open("Friends", KAKAO);
        rows(activity, 4);

        activity.findViewById(R.id.previousButton).performClick();
        View calendar = activity.findViewById(R.id.calendarView);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        // Day 2 is tapped before day 1, so the range must hold when its ends are picked in reverse
        // order.
        calendar.findViewWithTag(CalendarDay.from(year, month, 2)).performClick();
        calendar.findViewWithTag(CalendarDay.from(year, month, 1)).performClick();

        assertEquals(Arrays.asList("first", "last"), texts(rows(activity, 2), R.id.bodyText));
        assertEquals(View.GONE, calendar.getVisibility());
        String yy = String.valueOf(year % 100);
        // The field then shows the range with a two-digit year and unpadded month and day, such as
        // 24.3.1 ~ 24.3.2 for March 2024.
        assertEquals(yy + "." + month + ".1 ~ " + yy + "." + month + ".2",
                ((EditText) activity.findViewById(R.id.searchField)).getText().toString());
    }

    @Test
    public void exportWritesSenderTimeBodyAndABlankLinePerMessageToThePickedDocument() {
        long hello = at(2024, 3, 2, 10, 0, 0, 0);
        long hi = at(2024, 3, 2, 14, 5, 0, 0);
        screen.store("Kim", "hello", "Friends", hello);
        screen.store("Lee", "hi", "Friends", hi);
        FragmentMainActivity activity = screen.open("Friends", KAKAO);
        rows(activity, 2);
        ShadowActivity shadow = shadowOf(activity);

        // The save item asks for a document through ACTION_CREATE_DOCUMENT, with a title that
        // starts with the room name.
        shadow.clickMenuItem(R.id.action_save);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).startsWith("Friends-"));
        Uri document = Uri.parse("content://documents/export.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // A stream registered for the URI lets the shadow content resolver capture what the export
        // writes.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));

        await(() -> "The messages were exported".equals(ShadowToast.getTextOfLatestToast()) && written.size() > 0);
        String text = new String(written.toByteArray(), StandardCharsets.UTF_8);
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd a hh:mm", Locale.getDefault());
        String kim = "Kim - " + format.format(hello) + "\nhello\n\n";
        String lee = "Lee - " + format.format(hi) + "\nhi\n\n";
        // Each message is written as "sender - date time", then the body and a blank line; either
        // message may come first.
        assertTrue(text, text.equals(kim + lee) || text.equals(lee + kim));
    }

    @Test
    public void aNoteWrittenInTheAppsOwnRoomIsStoredFromMe() {
        // decoy_room names the app's own room, opened under the app's package; only there is the
        // field enabled and the send button, fifthButton, shown.
        String notes = RuntimeEnvironment.getApplication().getString(R.string.decoy_room);
        FragmentMainActivity activity = screen.open(notes, "com.brivivex.katalkcapturer");
        EditText field = activity.findViewById(R.id.searchField);
        assertTrue(field.isEnabled());

        field.setText("buy milk");
        View send = activity.findViewById(R.id.fifthButton);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();

        List<View> rows = rows(activity, 1);
        assertEquals(Arrays.asList("buy milk"), texts(rows, R.id.bodyText));
        // The note is stored with sender me and the app's package, and the field is cleared after
        // sending.
        assertEquals(Arrays.asList("me"), texts(rows, R.id.timeText));
        NotificationMessage note = screen.messages(notes).get(0);
        assertEquals("me", note.getSenderName());
        assertEquals("com.brivivex.katalkcapturer", note.getPackageName());
        assertEquals("", field.getText().toString());
    }

    @Test
    public void aLongPressOnAMessageDeletesIt() {
        screen.store("Kim", "keep", "Friends", at(2024, 3, 2, 10, 0, 0, 0));
        screen.store("Kim", "drop", "Friends", at(2024, 3, 2, 10, 5, 0, 0));
        FragmentMainActivity activity = screen.open("Friends", KAKAO);

        // Long-pressing the body of the second row and confirming the dialog removes that message
        // from both the list and storage.
        rows(activity, 2).get(1).findViewById(R.id.bodyText).performLongClick();
        confirmLatestDialog();

        assertEquals(Arrays.asList("keep"), texts(rows(activity, 1), R.id.bodyText));
        assertEquals(1, screen.messages("Friends").size());
    }

    @Test
    public void readThenDeleteEmptiesTheRoom() {
        long time = at(2024, 3, 2, 10, 5, 0, 0);
        screen.store("Kim", "hello", "Friends", time - 60000);
        screen.store("Lee", "hi", "Friends", time);
        MessageRoom room = new MessageRoom(new NotificationMessage("Lee", "hi", "Friends", KAKAO, time));
        // A MessageRoom record for Friends is written too, so deleting the room must remove it
        // along with the messages.
        screen.realm.writeBlocking(r -> r.copyToRealm(room, UpdatePolicy.ALL));
        FragmentMainActivity activity = screen.open("Friends", KAKAO);
        rows(activity, 2);

        shadowOf(activity).clickMenuItem(R.id.action_check_read);
        // Marking the room read asks for confirmation; once a different dialog becomes the latest,
        // the deletion confirmation, that one is confirmed too.
        AlertDialog read = confirmLatestDialog();
        await(() -> ShadowDialog.getLatestDialog() != read);
        confirmLatestDialog();

        await(() -> "The room was deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.messages("Friends").isEmpty());
        // The room record itself is gone, not only its messages.
        assertEquals(0L, (long) screen.realm.query(JvmClassMappingKt.getKotlinClass(MessageRoom.class),
                "roomName == $0", new Object[]{"Friends"}).count().find());
    }

    @Test
    public void theDeleteItemAsksAgainAfterTheDialogWasCancelled() {
        screen.store("Kim", "hello", "Friends", at(2024, 3, 2, 10, 0, 0, 0));
        FragmentMainActivity activity = screen.open("Friends", KAKAO);
        rows(activity, 1);

        // Cancelling with the negative button must not stop the delete item from showing its
        // dialog again.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRowReboundToASenderWithoutAPictureKeepsItsIconWhenTheEarlierPictureLoads() {
        FragmentMainActivity activity = screen.open("Friends", KAKAO);
        long time = at(2024, 3, 2, 10, 0, 0, 0);
        // An adapter built from one message outside the activity's own list, so the binding of the
        // row can be controlled directly.
        MessageAdapter2 adapter = new MessageAdapter2(Collections.singletonList(
                new NotificationMessage("Kim", "hi", "Friends", KAKAO, time)), 0, 0);
        UserProfile kim = new UserProfile();
        kim.setUserName("Kim");
        kim.setProfilePath(new File(activity.getCacheDir(), "kim-rebound.png").getAbsolutePath());
        // Kim gets an 8 by 8 picture saved in a cache file, so binding the first row starts an
        // image load for it.
        NotificationMessage.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), kim.getProfilePath());
        adapter.updateProfiles(Collections.singletonList(kim));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(list);
        layOut(list);
        ImageView icon = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.msgImageIcon);
        // The icon's Glide request is kept before rebinding so the test can wait for that earlier
        // load to end.
        Request load = new DrawableImageViewTarget(icon).getRequest();

        // Rebinding the same holder to Lee, who has no profile, must leave Lee's icon in place
        // even after Kim's picture finishes loading.
        adapter.setMessages(Collections.singletonList(new NotificationMessage("Lee", "yo", "Friends", KAKAO, time)));
        layOut(list);
        // The same ImageView must be reused, or the check would not cover a rebound row.
        assertSame(icon, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.msgImageIcon));
        Drawable fallback = icon.getDrawable();
        await(() -> !load.isRunning());
        assertSame(fallback, icon.getDrawable());
    }
}
