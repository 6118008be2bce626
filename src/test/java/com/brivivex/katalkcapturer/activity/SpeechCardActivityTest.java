package com.brivivex.katalkcapturer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.database.MessageDBHelper;
import com.brivivex.katalkcapturer.model.CapturedMessage;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SpeechCardActivityTest {
    private ActivityController<SpeechCardActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        EventBus.getDefault().removeAllStickyEvents();
        MessageDBHelper.destroy();
    }

    @Test
    public void stepsThroughTheLatestMessagesAndShowsNewOnesAndVoiceReplies() {
        SQLiteDatabase db = MessageDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int time = 1; time <= 21; time++) {
            ContentValues row = new ContentValues();
            row.put("app_name", "kakao");
            row.put("sender_name", "Kim");
            row.put("msg", "m" + time);
            row.put("receive_time", time);
            row.put("group_id", "Friends");
            db.insert("msg_data", null, row);
        }
        // The card opens on a message as new as the newest row: only the 20 rows before it join.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeechCardActivity.class)
                .putExtra("com.sampledev.extra.MESSAGE", new CapturedMessage(0, "latest", "Lee", "kakao", "Friends", 21));
        controller = Robolectric.buildActivity(SpeechCardActivity.class, intent).setup();
        SpeechCardActivity activity = controller.get();
        assertEquals("latest", text(activity, R.id.message));
        assertEquals("Friends - Lee", text(activity, R.id.title));
        assertEquals("21/21", text(activity, R.id.counter));

        activity.findViewById(R.id.previous).performClick();
        assertEquals("m20", text(activity, R.id.message));
        assertEquals("20/21", text(activity, R.id.counter));
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        assertEquals("21/21", text(activity, R.id.counter));
        assertEquals(activity.getString(R.string.no_more_messages), ShadowToast.getTextOfLatestToast());

        EventBus.getDefault().post(new CapturedMessage(0, "new one", "Park", "kakao", "Friends", 30));
        assertEquals("new one", text(activity, R.id.message));
        assertEquals("22/22", text(activity, R.id.counter));

        activity.findViewById(R.id.voice_input).performClick();
        Intent recognizer = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("on my way"))));

        assertEquals("on my way", text(activity, R.id.message));
        assertEquals("23/23", text(activity, R.id.counter));
        assertEquals(activity.getString(R.string.message_posted), ShadowToast.getTextOfLatestToast());
        assertTrue(db.rawQuery("select 1 from msg_data where msg = 'on my way' and sender_name = ? and group_id = 'Friends'"
                + " and app_name = 'kakao'", new String[]{activity.getString(R.string.me)}).moveToFirst());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
