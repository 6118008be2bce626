/*
 * Checks that a keyword entered through the add-keyword dialog is written to the keyword_list
 * table and shown in the list, and that tapping it and confirming deletes it from both.
 * storedKeywords reads the table directly through MessageDBHelper, which is destroyed after each
 * test.
 */
package com.brivivex.katalkcapturer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.database.MessageDBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeywordManagementActivityTest {
    @After
    public void tearDown() {
        MessageDBHelper.destroy();
    }

    @Test
    public void aKeywordAddedAndDeletedReachesKeywordList() {
        KeywordManagementActivity activity = Robolectric.setupActivity(KeywordManagementActivity.class);
        ListView list = activity.findViewById(R.id.manage_keyword_list);

        shadowOf(activity).clickMenuItem(R.id.action_add_keyword);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's EditText is the first child of the AlertDialog's custom frame.
        FrameLayout custom = add.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("don't");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled before the table and the list are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The apostrophe in don't must reach the table and the list unchanged.
        assertEquals(List.of("don't"), storedKeywords(activity));
        assertEquals("don't", list.getItemAtPosition(0));

        // Tapping the row opens a confirmation dialog; its positive button removes the keyword.
        shadowOf(list).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(), storedKeywords(activity));
        assertEquals(0, list.getCount());
    }

    private static List<String> storedKeywords(KeywordManagementActivity activity) {
        List<String> keywords = new ArrayList<>();
        // try-with-resources closes the cursor; every key_word row is collected.
        try (Cursor cursor = MessageDBHelper.getInstance(activity).getReadableDatabase()
                .rawQuery("select key_word from keyword_list", null)) {
            while (cursor.moveToNext()) {
                keywords.add(cursor.getString(0));
            }
        }
        return keywords;
    }
}
