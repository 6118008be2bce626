package com.brivivex.katalkcapturer.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageDBHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        MessageDBHelper.destroy();
    }

    @Test
    public void upgradeFromVersion3MergesTheOlderDatabases() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("captured_msg_db.db"), null);
        old.execSQL("create table msg_data (_id INTEGER primary key autoincrement, app_name TEXT not null, "
                + "sender_name TEXT not null, msg TEXT not null, receive_time INTEGER not null)");
        old.execSQL("insert into msg_data (app_name, sender_name, msg, receive_time) values ('kakao', 'Kim', 'hi', 1)");
        old.setVersion(3);
        old.close();
        SQLiteDatabase images = new ProfileImageDBHelper(context).getWritableDatabase();
        images.execSQL("insert into profile_img values (7, 'Kim', '/p/kim.png', 1, 2, 3)");
        images.close();
        SQLiteDatabase users = new UserProfileDBHelper(context).getWritableDatabase();
        users.execSQL("insert into users_profile values ('Kim', 4, 0, 'kakao')");
        users.close();
        SQLiteDatabase keywords = new KeywordListDBHelper(context).getWritableDatabase();
        keywords.execSQL("insert into keyword_list values ('lunch')");
        keywords.close();

        SQLiteDatabase db = MessageDBHelper.getInstance(context).getReadableDatabase();

        assertEquals(5, db.getVersion());
        assertEquals("Kim", single(db, "select group_id from msg_data where msg = 'hi'"));
        assertEquals("/p/kim.png|2", single(db, "select image_path || '|' || pixel_mid from profile_img where _id = 7"));
        assertEquals("4|kakao", single(db, "select group_id || '|' || app_name from users_profile where user_name = 'Kim'"));
        assertEquals("lunch", single(db, "select key_word from keyword_list"));
    }

    private static String single(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}
