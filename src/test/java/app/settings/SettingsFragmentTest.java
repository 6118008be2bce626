package app.settings;

import static com.brivivex.katalkcapturer.Captures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.activity.HelpActivityForKitKat;
import com.brivivex.katalkcapturer.activity.KatalkPasswordActivity;
import com.brivivex.katalkcapturer.model.NotificationMessage;
import com.brivivex.katalkcapturer.settings.activity.AppListActivity;
import com.brivivex.katalkcapturer.settings.activity.SettingsActivity;
import com.brivivex.katalkcapturer.settings.activity.UserManagementActivity;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import app.notification.RealmProvider;
import io.realm.kotlin.Realm;
import io.realm.kotlin.UpdatePolicy;
import kotlin.jvm.JvmClassMappingKt;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void preferencesOpenTheirScreensAndLinks() {
        Locale.setDefault(Locale.KOREA);
        start();
        String[][] screens = {
                {"PASSWORD", KatalkPasswordActivity.class.getName()},
                {"app_list", AppListActivity.class.getName()},
                {"block", UserManagementActivity.class.getName()},
                {"help", HelpActivityForKitKat.class.getName()},
        };
        for (String[] screen : screens) {
            Intent started = click(screen[0]);
            assertEquals(screen[0], screen[1], started.getComponent().getClassName());
            assertEquals(screen[0].equals("PASSWORD"), started.getBooleanExtra("setting", false));
        }
        assertEquals("https://www.appmaker.example/faq-messageapp", click("faq").getDataString());
        assertTrue(click("youtube").getDataString().startsWith("https://www.youtube.com/results?"));
        Intent mail = click("email");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@appmaker.example", mail.getDataString());

        Locale.setDefault(Locale.US);
        start();
        assertNull(fragment.findPreference("youtube"));
    }

    @Test
    public void colourDialogStoresTheTappedColourKeepsItWithoutATapOrStoresTransparent() {
        start();
        click("BACKGROUND_COLOR");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView grid = dialog.findViewById(R.id.itemsView);
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.dividerView).performClick();
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(KatalkMoleSettings.sBackgroundColors.get(2), KatalkMoleSettings.getString(context, "BACKGROUND_COLOR", null));

        click("BACKGROUND_COLOR");
        clickButton((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(KatalkMoleSettings.sBackgroundColors.get(2), KatalkMoleSettings.getString(context, "BACKGROUND_COLOR", null));

        click("BACKGROUND_COLOR");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.transparentCH)).setChecked(true);
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("#00000000", KatalkMoleSettings.getString(context, "BACKGROUND_COLOR", null));
    }

    @Test
    public void lockSwitchEnablesFingerprintAndThemeIsApplied() {
        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        start();
        assertNull(fragment.findPreference("finger_print"));
        biometrics.setCanAuthenticate(true);
        start();
        assertFalse(fragment.findPreference("finger_print").isEnabled());
        click("ENABLE_LOCK");
        assertTrue(fragment.findPreference("finger_print").isEnabled());
        assertTrue(KatalkMoleSettings.isEnable(context, "ENABLE_LOCK"));

        click("theme");
        AlertDialog themes = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(themes.getListView()).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(context).getString("theme", null));
    }

    @Test
    public void clearingTheCacheRemovesImageMessagesWhoseFilesAreGone() throws Exception {
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File cleared = new File(pictures, "mi_1.png");
        try (RandomAccessFile file = new RandomAccessFile(cleared, "rw")) {
            file.setLength(2048);
        }
        File kept = new File(context.getCacheDir(), "kept.png");
        assertTrue(kept.createNewFile());
        Realm realm = RealmProvider.openRealm();
        String[] texts = {">>IMG>" + cleared, ">>EMO>" + kept, "hello"};
        for (String text : texts) {
            NotificationMessage message = new NotificationMessage("Kim", text, "Room", "com.kakao.talk", text.length());
            realm.writeBlocking(r -> r.copyToRealm(message, UpdatePolicy.ALL));
        }

        start();
        Preference cache = fragment.findPreference(KatalkMoleSettings.CACHE_SIZE_KEY);
        String label = activity.getString(R.string.kcs_3);
        await(() -> (label + "2.0 KB").equals(cache.getSummary().toString()));
        click(KatalkMoleSettings.CACHE_SIZE_KEY);
        clickButton((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        await(() -> activity.getString(R.string.KF_446).equals(ShadowToast.getTextOfLatestToast())
                && messages(realm).equals(new TreeSet<>(Set.of(texts[1], texts[2]))));
        assertEquals(label + "0 MB", cache.getSummary().toString());
        assertFalse(cleared.exists());
        realm.close();
    }

    @Test
    public void floatingButtonAsksForTheOverlayPermissionUntilItIsGiven() {
        start();
        click("FLOATING_BUTTON");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        clickButton(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(KatalkMoleSettings.isEnable(context, "FLOATING_BUTTON"));

        click("FLOATING_BUTTON");
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(activity).getNextStartedActivityForResult();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(KatalkMoleSettings.isEnable(context, "FLOATING_BUTTON"));
    }

    @Test
    public void premiumStaysUnpaid() {
        start();
        click("premium");
        await(() -> activity.getString(R.string.premium_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(KatalkMoleSettings.isEnable(context, "premium"));
    }

    private void start() {
        activity = Robolectric.setupActivity(SettingsActivity.class);
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Clicks the preference and returns the activity it started, if any. */
    private Intent click(String key) {
        fragment.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Set<String> messages(Realm realm) {
        Set<String> texts = new TreeSet<>();
        for (NotificationMessage message : realm.query(JvmClassMappingKt.getKotlinClass(NotificationMessage.class),
                "roomName == $0", new Object[]{"Room"}).find()) {
            texts.add(message.getMessage());
        }
        return texts;
    }
}
