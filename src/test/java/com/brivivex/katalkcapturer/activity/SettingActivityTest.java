package com.brivivex.katalkcapturer.activity;

import static com.brivivex.katalkcapturer.Captures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.model.OverlayPermissionEvent;
import com.brivivex.katalkcapturer.settings.activity.AppListActivity;
import com.brivivex.katalkcapturer.settings.activity.UserManagementActivity;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private SettingActivity activity;
    private SharedPreferences preferences;
    private final List<OverlayPermissionEvent> events = new ArrayList<>();

    @Before
    public void setUp() {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onOverlayPermission(OverlayPermissionEvent event) {
        events.add(event);
    }

    @Test
    public void preferencesOpenTheirScreens() {
        activity = Robolectric.setupActivity(SettingActivity.class);
        String[][] screens = {
                {"app_list", AppListActivity.class.getName()},
                {"BLOCK_USER_MANAGEMENT", UserManagementActivity.class.getName()},
                {"ADD_KEYWORD", KeywordManagementActivity.class.getName()},
                {"ADD_ALERT_USER", AlertUserManagementActivity.class.getName()},
                {"PASSWORD", KatalkPasswordActivity.class.getName()},
        };
        for (String[] screen : screens) {
            click(screen[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen[0], screen[1], started.getComponent().getClassName());
        }
    }

    @Test
    public void storesWhatThePickersAndThePasswordDialogReturn() {
        activity = Robolectric.setupActivity(SettingActivity.class);
        for (String key : new String[]{"RINGTONE", "USER_RINGTONE"}) {
            click(key);
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
            Uri tone = Uri.parse("content://media/internal/audio/media/" + key.length());
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
            assertEquals(tone.toString(), preferences.getString(key, null));
        }

        activity.onActivityResult(13, Activity.RESULT_OK, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("1234");
        ((EditText) dialog.findViewById(R.id.password_edit_again)).setText("1234");
        clickPositive(dialog);
        assertEquals("03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4", preferences.getString("password", null));
    }

    @Test
    public void colourDialogStoresTheTappedOrKeptColourOrTheDefault() {
        activity = Robolectric.setupActivity(SettingActivity.class);
        click("BACKGROUND_COLOR");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf((GridView) dialog.findViewById(R.id.grid_color_view)).performItemClick(2);
        clickPositive(dialog);
        assertEquals(KatalkMoleSettings.sBackgroundColors.get(2), preferences.getString("BACKGROUND_COLOR", null));
        click("BACKGROUND_COLOR");
        clickPositive((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(KatalkMoleSettings.sBackgroundColors.get(2), preferences.getString("BACKGROUND_COLOR", null));

        click("BACKGROUND_COLOR");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.default_color)).setChecked(true);
        clickPositive(dialog);
        assertEquals("#00000000", preferences.getString("BACKGROUND_COLOR", null));
    }

    @Test
    public void clearingTheCacheDeletesThePicturesFolder() throws Exception {
        activity = Robolectric.setupActivity(SettingActivity.class);
        Preference cache = activity.findPreference(KatalkMoleSettings.CACHE_SIZE_KEY);
        await(() -> !cache.getSummary().toString().endsWith("..."));
        File media = new File(activity.getExternalFilesDir(null), Environment.DIRECTORY_PICTURES + "/2024");
        assertTrue(media.mkdirs());
        assertTrue(new File(media, "a.jpg").createNewFile());

        click(KatalkMoleSettings.CACHE_SIZE_KEY);
        clickPositive((AlertDialog) ShadowDialog.getLatestDialog());

        await(() -> cache.getSummary().toString().endsWith("0 MB"));
        assertFalse(media.getParentFile().exists());
    }

    @Test
    public void switchesCancelTheNotificationFollowTheLockAndAskForTheOverlay() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(Robolectric.setupActivity(SettingActivity.class).findPreference("finger_print"));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        preferences.edit().putBoolean("NOTIFICATION", true).commit();
        activity = Robolectric.setupActivity(SettingActivity.class);
        assertFalse(activity.findPreference("finger_print").isEnabled());

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        manager.notify(617, new Notification.Builder(activity, "ongoing").setSmallIcon(android.R.drawable.sym_def_app_icon).build());
        click("NOTIFICATION");
        assertEquals(0, shadowOf(manager).size());
        assertFalse(preferences.getBoolean("NOTIFICATION", true));

        click("ENABLE_LOCK");
        assertTrue(activity.findPreference("finger_print").isEnabled());

        click("FLOATING_BUTTON");
        clickPositive((AlertDialog) ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(events.get(0).granted);
    }

    @Test
    public void premiumStaysUnpaid() {
        activity = Robolectric.setupActivity(SettingActivity.class);
        click("premium");

        await(() -> activity.getString(R.string.premium_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(KatalkMoleSettings.isEnable(activity, "premium"));
    }

    private void click(String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
