/*
 * Checks in Robolectric that the app list screen lists installed apps by label and that clicking
 * one stores its package as the only one in the app_list preference. Shadow packages are installed
 * first. The activity is then set up and the list read. After a click, a LINE notification must
 * leave its room with no unread messages.
 */
package com.brivivex.katalkcapturer.settings.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.brivivex.katalkcapturer.Captures;
import com.brivivex.katalkcapturer.SecretMessageViewer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    private static final String KAKAO = "com.kakao.talk";
    private static final String LINE = "jp.naver.line.android";
    private final Captures captures = new Captures();

    @After
    public void tearDown() {
        captures.close();
    }

    @Test
    public void theChosenAppIsTheOnlyOneCaptured() {
        install(LINE, "LINE");
        install(KAKAO, "KakaoTalk");
        // setupActivity runs the activity through create, start and resume, so the packages must
        // be installed before this line for the list to contain them.
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        // Takes the list as the first child of the content frame, which assumes the activity's
        // root view is that ListView.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // KakaoTalk comes first even though it was installed second, so the order does not follow
        // installation.
        assertEquals("KakaoTalk", list.getItemAtPosition(0));
        assertEquals("LINE", list.getItemAtPosition(1));

        // Position 0 is KakaoTalk, and the preference is expected to hold its package name rather
        // than its label.
        shadowOf(list).performItemClick(0);
        assertEquals(Set.of(KAKAO), PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("app_list", null));

        captures.post(LINE, Captures.notification("Kim", "hello", "Line room"));
        captures.capture(KAKAO, "Kim", "hello", "Kakao room");
        // LINE is not in app_list, so its posted notification must leave the Line room with zero
        // unread.
        assertEquals(0, SecretMessageViewer.getUnreadCount("Line room"));
    }

    /**
     * nonLocalizedLabel gives each fake package a label without any string resource, and that
     * label is the text the list is expected to show.
     */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
