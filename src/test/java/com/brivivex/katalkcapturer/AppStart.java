package com.brivivex.katalkcapturer;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivivex.katalkcapturer.activity.FragmentMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app in Robolectric as Android starts it (the Application, the
 * capture service and the launcher activity), posts the notifications given in the system property
 * "notifications" ("package|sender|room|text" entries separated by ";") to the capture service, and
 * prints the rooms the main screen then lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Captures captures = new Captures();

    @After
    public void tearDown() {
        captures.close();
    }

    @Test
    public void start() {
        String given = System.getProperty("notifications",
                "com.kakao.talk|Kim|Friends|Lunch at noon?;com.kakao.talk|Lee|Friends|Sure;com.kakao.talk|Park|Park|Call me");
        for (String entry : given.split(";")) {
            String[] part = entry.split("\\|", 4);
            captures.capture(part[0], part[1], part[3], part[2]);
        }

        FragmentMainActivity main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        Captures.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        Captures.layOut(list);

        System.out.println("Rooms on the main screen (room | sender | message | time | unread):");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.time) + " | " + text(row, R.id.message) + " | " + text(row, R.id.name)
                    + " | " + text(row, R.id.count) + " | " + text(row, R.id.title));
        }
        assertTrue(list.getChildCount() > 0);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
