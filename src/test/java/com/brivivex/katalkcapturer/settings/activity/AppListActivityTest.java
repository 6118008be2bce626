package com.brivivex.katalkcapturer.settings.activity;

import static com.brivivex.katalkcapturer.service.NotificationCaptureServiceTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.service.NotificationCaptureService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    private static final String KAKAO = "com.kakao.talk";
    private static final String LINE = "jp.naver.line.android";

    @After
    public void tearDown() {
        ((SecretMessageViewer) RuntimeEnvironment.getApplication()).clearAllUnread();
    }

    @Test
    public void theChosenAppIsTheOnlyOneCaptured() {
        install(LINE, "LINE");
        install(KAKAO, "KakaoTalk");
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("KakaoTalk", list.getItemAtPosition(0));
        assertEquals("LINE", list.getItemAtPosition(1));

        shadowOf(list).performItemClick(0);
        assertEquals(Set.of(KAKAO), PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("app_list", null));

        ServiceController<NotificationCaptureService> service = Robolectric.buildService(NotificationCaptureService.class).create();
        post(service.get(), LINE, "Line room");
        post(service.get(), KAKAO, "Kakao room");
        await(() -> SecretMessageViewer.getUnreadCount("Kakao room") == 1);
        assertEquals(0, SecretMessageViewer.getUnreadCount("Line room"));
        service.destroy();
    }

    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void post(NotificationCaptureService service, String packageName, String room) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("Kim").setContentText("hello").setSubText(room).build();
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }
}
