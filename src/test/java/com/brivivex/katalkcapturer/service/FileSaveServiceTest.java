package com.brivivex.katalkcapturer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.database.MessageDBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileSaveServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        MessageDBHelper.destroy();
    }

    @Test
    public void writesTheGroupsMessagesToADocumentsFile() throws Exception {
        SQLiteDatabase db = MessageDBHelper.getInstance(context).getWritableDatabase();
        insert(db, "Kim", "see you", 2000, "Kim's room");
        insert(db, "Lee", ">>IMG>/x/photo.png", 1000, "Kim's room");
        insert(db, "Park", "elsewhere", 1500, "Other");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent("com.brivivex.katalkcapturer.FILE_SAVE").putExtra("group_id", "Kim's room");
        Robolectric.buildService(FileSaveService.class, intent).create().get().onHandleIntent(intent);

        File[] files = new File(Environment.getExternalStorageDirectory(), "Documents").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().startsWith("Kim's room-"));
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        String[] records = text.split("\n\n");
        assertEquals(2, records.length);
        assertTrue(records[0], records[0].startsWith("Lee - ") && records[0].endsWith("\n" + context.getString(R.string.image)));
        assertTrue(records[1], records[1].startsWith("Kim - ") && records[1].endsWith("\nsee you"));
        Notification done = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(601);
        assertEquals(context.getString(R.string.log_save_complete_msg_content),
                shadowOf(done).getContentText().toString());
    }

    private static void insert(SQLiteDatabase db, String sender, String msg, long time, String group) {
        ContentValues row = new ContentValues();
        row.put("app_name", "kakao");
        row.put("sender_name", sender);
        row.put("msg", msg);
        row.put("receive_time", time);
        row.put("group_id", group);
        db.insert("msg_data", null, row);
    }
}
