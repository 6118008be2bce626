/*
 * Checks that the alert-user screen lists the senders stored in users_profile, shows those already
 * in the ADD_ALERT_USER preference set as checked, and rewrites that set on every tap. The test
 * seeds three senders and a one-name set, then toggles two rows and reads the set back after each
 * click.
 */
package com.brivivex.katalkcapturer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.brivivex.katalkcapturer.database.MessageDBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlertUserManagementActivityTest {
    /**
     * Each test seeds rows through the static MessageDBHelper.getInstance, so the helper is
     * destroyed after every test.
     */
    @After
    public void tearDown() {
        MessageDBHelper.destroy();
    }

    @Test
    public void keepsTheCheckedSendersAsAlertUsers() {
        SQLiteDatabase db = MessageDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String sender : new String[]{"Park", "Kim", "Lee"}) {
            // The insert gives no column list, so it binds the sender first and fills the other
            // three columns with 0, 0 and 'kakao'; the table must have exactly four columns.
            db.execSQL("insert into users_profile values (?, 0, 0, 'kakao')", new Object[]{sender});
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit, not apply, writes the set at once, before the activity reads it.
        preferences.edit().putStringSet("ADD_ALERT_USER", Set.of("Lee")).commit();

        AlertUserManagementActivity activity = Robolectric.setupActivity(AlertUserManagementActivity.class);
        // The list is reached as the first child of the content view, so the activity must set the
        // ListView as its root view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Kim at position 0 and Lee checked at 1 mean the rows come sorted by name: Kim, Lee,
        // Park.
        assertEquals("Kim", list.getItemAtPosition(0));
        assertTrue(list.isItemChecked(1));

        // Tapping unchecked Kim adds it to the set, giving Kim and Lee; tapping checked Lee then
        // removes it, leaving only Kim.
        shadowOf(list).performItemClick(0);
        assertEquals(Set.of("Kim", "Lee"), preferences.getStringSet("ADD_ALERT_USER", null));
        shadowOf(list).performItemClick(1);
        assertEquals(Set.of("Kim"), preferences.getStringSet("ADD_ALERT_USER", null));
    }
}
