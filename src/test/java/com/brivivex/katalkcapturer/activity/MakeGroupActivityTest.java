/*
 * Checks that making a group gives the senders left checked one shared new group id in
 * users_profile and returns their names joined in sender_name, and that a group of one is refused.
 * Rows are inserted straight into the table, and groupIds reads every group_id in insertion order
 * as one comma-separated string. The ad view shows unless the premium setting is on.
 */
package com.brivivex.katalkcapturer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.database.MessageDBHelper;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MakeGroupActivityTest {
    private final SQLiteDatabase db = MessageDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();

    @After
    public void tearDown() {
        MessageDBHelper.destroy();
    }

    @Test
    public void givesTheSendersStillCheckedOneNewGroupIdAndRefusesASingleSender() {
        // Kim is already in group 2, and the new group receives 3, as the check below shows; the
        // other senders start at 0.
        db.execSQL("insert into users_profile values ('Kim', 2, 0, 'kakao')");
        // The doubled quote stores the name O'Neil, so an apostrophe goes through the group code.
        db.execSQL("insert into users_profile values ('O''Neil', 0, 0, 'kakao')");
        db.execSQL("insert into users_profile values ('Park', 0, 0, 'kakao')");
        db.execSQL("insert into users_profile values ('Choi', 0, 0, 'kakao')");

        MakeGroupActivity activity = Robolectric.setupActivity(MakeGroupActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.group_maker_adview).getVisibility());
        ListView list = activity.findViewById(R.id.group_maker_list_senders);
        // Choi is tapped twice and ends unchecked, leaving O'Neil and Park checked.
        shadowOf(list).performItemClick(position(list, "Choi"));
        shadowOf(list).performItemClick(position(list, "Choi"));
        shadowOf(list).performItemClick(position(list, "O'Neil"));
        shadowOf(list).performItemClick(position(list, "Park"));
        shadowOf(activity).clickMenuItem(R.id.action_make_group);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Each name is followed by "/%/". Group ids in rowid order read 2,3,3,0 for Kim, O'Neil,
        // Park and Choi.
        assertEquals("O'Neil/%/Park/%/", shadowOf(activity).getResultIntent().getStringExtra("sender_name"));
        assertEquals("2,3,3,0", groupIds());

        // With premium on, a new screen hides the ad; a single checked sender does not finish it
        // and leaves the ids as they were.
        KatalkMoleSettings.setEnable(activity, "premium", true);
        MakeGroupActivity single = Robolectric.setupActivity(MakeGroupActivity.class);
        assertEquals(View.GONE, single.findViewById(R.id.group_maker_adview).getVisibility());
        ListView singleList = single.findViewById(R.id.group_maker_list_senders);
        shadowOf(singleList).performItemClick(position(singleList, "Choi"));
        shadowOf(single).clickMenuItem(R.id.action_make_group);

        assertFalse(single.isFinishing());
        assertEquals("2,3,3,0", groupIds());
    }

    /**
     * Fails the test with the sender's name when no row holds it.
     */
    private static int position(ListView list, String sender) {
        for (int i = 0; i < list.getCount(); i++) {
            if (sender.equals(list.getItemAtPosition(i))) return i;
        }
        throw new AssertionError(sender);
    }

    private String groupIds() {
        // Reads all group ids in insertion order as one string, for example 2,3,3,0.
        try (Cursor cursor = db.rawQuery("select group_concat(group_id) from (select group_id from users_profile order by rowid)", null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}
