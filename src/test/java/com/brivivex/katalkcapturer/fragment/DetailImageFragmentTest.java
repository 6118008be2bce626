package com.brivivex.katalkcapturer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.brivivex.katalkcapturer.Captures;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.activity.FragmentMainActivity;
import com.brivivex.katalkcapturer.database.MessageDBHelper;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DetailImageFragmentTest {
    private SQLiteDatabase db;
    private FragmentMainActivity activity;

    @Before
    public void setUp() throws Exception {
        db = MessageDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int i = 1; i <= 3; i++) {
            insert("Friends", ">>IMG>" + picture("p" + i), i * 60000L);
        }
        insert("Friends", "just text", 5 * 60000L);
        insert("Family", ">>IMG>" + picture("f"), 4 * 60000L);
        activity = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        MessageDBHelper.destroy();
    }

    @Test
    public void pagesTheGroupsImagesNewestFirstShowsTheSwipedOneAndDeletesIt() {
        DetailImageFragment fragment = show(DetailImageFragment.newInstance("Friends", 1, false, null));
        ViewPager pager = fragment.getView().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(text(fragment, R.id.txt_dialogue).endsWith("p2.png"));

        pager.setCurrentItem(2);
        assertTrue(text(fragment, R.id.txt_dialogue).endsWith("p1.png"));
        Request shown = new DrawableImageViewTarget(fragment.getView().findViewById(R.id.full_screen_image)).getRequest();
        Captures.await(() -> !shown.isRunning());
        assertTrue(shown.isComplete());
        fragment.getView().findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, FragmentMainActivity.currentIndex);
        assertFalse(db.rawQuery("select 1 from msg_data where msg like '%p1.png'", null).moveToFirst());
        assertTrue(db.rawQuery("select 1 from msg_data where msg like '%p2.png'", null).moveToFirst());
    }

    @Test
    public void opensAtTheGivenPictureAcrossJoinedGroups() {
        String second = ">>IMG>" + new File(RuntimeEnvironment.getApplication().getCacheDir(), "p2.png").getPath();
        DetailImageFragment fragment = show(DetailImageFragment.newInstance("Friends/%/Family", -1, true, second));
        ViewPager pager = fragment.getView().findViewById(R.id.pager);

        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(second, text(fragment, R.id.txt_dialogue));
    }

    private DetailImageFragment show(DetailImageFragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private static String text(DetailImageFragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private void insert(String group, String msg, long time) {
        ContentValues row = new ContentValues();
        row.put("app_name", "kakao");
        row.put("sender_name", "Kim");
        row.put("msg", msg);
        row.put("receive_time", time);
        row.put("group_id", group);
        db.insert("msg_data", null, row);
    }

    private static String picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
