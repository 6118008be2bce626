package com.brivivex.katalkcapturer.activity;

import android.database.Cursor;
import android.os.Bundle;

import com.brivivex.katalkcapturer.database.MessageDBHelper;
import com.brivivex.katalkcapturer.settings.activity.CheckedListActivity;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The senders of users_profile; the checked ones are the alert users, kept under ADD_ALERT_USER.
 */
public class AlertUserManagementActivity extends CheckedListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> senders = new ArrayList<>();
        try (Cursor cursor = MessageDBHelper.getInstance(this).getReadableDatabase()
                .query(MessageDBHelper.TABLE_NAME_USER, new String[]{"user_name"}, null, null, null, null, "user_name")) {
            while (cursor.moveToNext()) {
                senders.add(cursor.getString(0));
            }
        }
        showChoices(senders, senders, KatalkMoleSettings.SETTING_ADD_ALERT_USER);
    }
}
