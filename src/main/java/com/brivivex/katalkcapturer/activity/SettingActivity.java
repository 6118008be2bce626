/*
 * A settings screen built from a preference XML resource, with this one activity handling clicks
 * and changes for every listed preference by key. Taps open other activities, the system ringtone
 * picker, the overlay-permission settings screen or a purchase flow, or show dialogs for
 * background color, password and cache clearing. Results of started activities come back through
 * onActivityResult, matched by request code, and are written to the default SharedPreferences. Two
 * background tasks share cacheSizePref: one sums the size of a Pictures folder into its summary,
 * and the other deletes the app's external Pictures folder and reports back through
 * onCacheSizeCleared. onStop cancels both tasks and onRestart starts a new size scan.
 */
package com.brivivex.katalkcapturer.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.model.OverlayPermissionEvent;
import com.brivivex.katalkcapturer.settings.activity.AppListActivity;
import com.brivivex.katalkcapturer.settings.activity.UserManagementActivity;
import com.brivivex.katalkcapturer.ui.MessageNotification;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;
import com.brivivex.katalkcapturer.util.PremiumManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * Registered as click listener for most preferences and as change listener only for NOTIFICATION,
 * so both callbacks dispatch on the preference key.
 */
public class SettingActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Built the first time a request-code 13 result comes back OK, then reused, so the same input
     * views are shown again on later openings.
     */
    private AlertDialog passwordDialog = null;
    /**
     * Built lazily and shared by checkOverlayPermission and the 9191 result branch, so at most one
     * instance exists.
     */
    private AlertDialog overlayDialog = null;
    SwitchPreference floatingButtonPref;
    /**
     * Enabled only while lockPref is checked; removed from the screen when fingerprints cannot be
     * used.
     */
    private Preference fingerprintPref = null;
    private SwitchPreference lockPref = null;
    /**
     * Its summary is written by CacheSizeTask, by onCacheSizeCleared and indirectly by
     * ClearMediaTask.
     */
    private Preference cacheSizePref = null;

    /**
     * Created on the first premium tap and released in onDestroy only if it was created.
     */
    private PremiumManager mPremium;

    /**
     * Held so a running clear can be cancelled by a new clear request or by onStop.
     */
    SettingActivity.ClearMediaTask clearMediaTask;
    private CacheSizeTask cacheSizeTask;

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed finishes the activity, so a caller that started this
        // screen for a result receives RESULT_OK.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setupFingerprint() {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(this);
        try {
            if (manager == null || !manager.isHardwareDetected() ||
                    !manager.hasEnrolledFingerprints()) {
                getPreferenceScreen().removePreference(findPreference("finger_print"));
            }
        } catch (SecurityException e) {
            getPreferenceScreen().removePreference(findPreference("finger_print"));
            Toast.makeText(this, getString(R.string.cant_find_fingerprint), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Takes one path argument, scans it off the main thread and writes the formatted total into
     * the cache preference summary.
     */
    private class CacheSizeTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {
            // Shows the label followed by "..." while the scan runs; if the task is cancelled,
            // onPostExecute is skipped and this text stays until a later scan finishes.
            cacheSizePref.setSummary(getString(R.string.cache_size) + "...");
        }

        @Override
        protected Long doInBackground(String... params) {
            return computeSize(params[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Long result) {
            cacheSizePref.setSummary(getString(R.string.cache_size) + formatSize(result));
        }

        /**
         * Walks the tree breadth-first with a list used as a queue instead of recursion. A missing
         * path gives 0 and a plain file gives its own length.
         */
        private long computeSize(String path) {
            File file = new File(path);
            if(!file.exists()) {
                return 0;
            }

            if(!file.isDirectory()) {
                return file.length();
            }

            List<File> dirs = new LinkedList<File>();
            dirs.add(file);

            long result = 0;
            while(!dirs.isEmpty()) {
                File dir = dirs.remove(0);
                if(!dir.exists()) {
                    continue;
                }

                File[] listFiles = dir.listFiles();
                // Unreadable or empty directories return null or an empty array and add nothing.
                if(listFiles == null || listFiles.length == 0) {
                    continue;
                }

                // Every entry's length is added, directory entries included, and each directory is
                // queued. Example: a.jpg of 300 bytes and sub/ holding b.jpg of 200 bytes gives
                // 300 + length(sub) + 200.
                for(File child : listFiles) {
                    result += child.length();
                    if(child.isDirectory()) {
                        dirs.add(child);
                    }
                }
            }

            return result;
        }

        String formatSize(Long size) {
            // Example: 512 returns "512 B" with no decimal part.
            if(size < 1024) return size + " B";
            int exponent = (int) (Math.log(size) / Math.log(1024));
            // Values under 1024 returned above, so exponent is at least 1. Even Long.MAX_VALUE
            // gives 6 ("E"), so the index stays inside the six letters.
            String prefix = (("KMGTPE").charAt(exponent - 1)) + "";
            // Example: 1536 gives log(1536)/log(1024) ≈ 1.06, so exponent 1 and prefix K, and
            // 1536/1024 = 1.5 prints as "1.5 KB". String.format uses the default locale, so the
            // decimal separator can differ.
            return String.format("%.1f %sB", size / Math.pow(1024, exponent), prefix);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        // Every findPreference call below expects the key to exist in R.xml.settings; a missing
        // key would make the following call throw NullPointerException.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        findPreference("app_list").setOnPreferenceClickListener(this);

        findPreference("BLOCK_USER_MANAGEMENT").setOnPreferenceClickListener(this);
        findPreference("ADD_KEYWORD").setOnPreferenceClickListener(this);

        findPreference("RINGTONE").setOnPreferenceClickListener(this);
        findPreference("PASSWORD").setOnPreferenceClickListener(this);
        findPreference("USER_RINGTONE").setOnPreferenceClickListener(this);
        findPreference("ADD_ALERT_USER").setOnPreferenceClickListener(this);
        findPreference("NOTIFICATION").setOnPreferenceChangeListener(this);
        findPreference("BACKGROUND_COLOR").setOnPreferenceClickListener(this);

        cacheSizePref = findPreference(KatalkMoleSettings.CACHE_SIZE_KEY);
        cacheSizePref.setOnPreferenceClickListener(this);

        findPreference("premium").setOnPreferenceClickListener(this);

        floatingButtonPref = (SwitchPreference) findPreference("FLOATING_BUTTON");
        floatingButtonPref.setOnPreferenceClickListener(this);

        lockPref = (SwitchPreference) findPreference("ENABLE_LOCK");
        lockPref.setOnPreferenceClickListener(this);
        // Fetched and enabled before setupFingerprint may remove it, so the field is always set
        // even when the preference is taken off the screen.
        fingerprintPref = findPreference("finger_print");
        // Sets the initial enabled state from the saved lock switch; later changes come from the
        // ENABLE_LOCK click branch.
        fingerprintPref.setEnabled(lockPref.isChecked());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setupFingerprint();
        } else {
            getPreferenceScreen().removePreference(fingerprintPref);
        }

        cacheSizeTask = new CacheSizeTask();
        // Starts the first size scan; onRestart repeats the same path after onStop has cancelled
        // it.
        cacheSizeTask.execute(Environment.getExternalStorageDirectory()
                + "/Android/data/com.brivivex.katalkcapturer/files/Pictures/");
    }

    @Override
    public void onDestroy() {
        if (mPremium != null) {
            // mPremium is null when premium was never tapped.
            mPremium.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cancelled the size scan, so it runs again when the screen comes back.
        cacheSizeTask = new CacheSizeTask();
        cacheSizeTask.execute(Environment.getExternalStorageDirectory()
                + "/Android/data/com.brivivex.katalkcapturer/files/Pictures/");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (clearMediaTask != null && !clearMediaTask.isCancelled()) {
            // cancel(true) also interrupts the worker thread; a cancelled task does not call
            // onPostExecute, so onCacheSizeCleared is not reached for it.
            clearMediaTask.cancel(true);
        }
        if (cacheSizeTask != null && !cacheSizeTask.isCancelled()) {
            cacheSizeTask.cancel(true);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        if ("NOTIFICATION".equals(key)) {
            // The NOTIFICATION preference supplies a Boolean, so the cast holds only for a
            // two-state preference under that key.
            boolean notiOn = (Boolean) newValue;
            if (!notiOn) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Turning notifications off also removes the one already posted.
                // Returning true lets the new value be saved.
                notificationManager.cancel(MessageNotification.NOTIFICATION_ID);
            }
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if ("PASSWORD".equals(key)) {
            Intent i = new Intent(this, KatalkPasswordActivity.class);
            // Started without a result request, so nothing comes back to onActivityResult from
            // this screen.
            i.putExtra("setting", true);
            startActivity(i);
        } else if ("BLOCK_USER_MANAGEMENT".equals(key)) {
            openBlockUserManagement();
        } else if ("ADD_KEYWORD".equals(key)) {
            openKeywordManagement();
        } else if ("RINGTONE".equals(key)) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String existingUri = preferences.getString("RINGTONE", "");
            // An empty saved value means no prior choice, so the picker opens with nothing
            // preselected.
            if (existingUri != null && existingUri.length() > 0) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingUri));
            }
            // The picked URI comes back under request code 11 and is stored under RINGTONE.
            startActivityForResult(intent, 11);

        } else if ("ADD_ALERT_USER".equals(key)) {
            openAlertUserManagement();
        } else if ("USER_RINGTONE".equals(key)) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String existingUri = preferences.getString("USER_RINGTONE", "");
            if (existingUri != null && existingUri.length() > 0) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingUri));
            }
            // Same flow as RINGTONE, but request code 12 stores the choice under USER_RINGTONE.
            startActivityForResult(intent, 12);

        } else if ("BACKGROUND_COLOR".equals(key)) {
            // A new dialog and adapter are built on each tap, so selections from a cancelled
            // dialog are discarded.
            AlertDialog colorDialog = createColorDialog();
            colorDialog.show();

        } else if ("app_list".equals(key)) {
            startActivity(new Intent(this, AppListActivity.class));
        } else if ("premium".equals(key)) {
            if (mPremium == null) {
                // Reused on later taps and released in onDestroy.
                mPremium = new PremiumManager(this);
            }

            mPremium.startPurchase();

        } else if ("FLOATING_BUTTON".equals(key)) {
            checkOverlayPermission();
        } else if ("ENABLE_LOCK".equals(key)) {
            // Mirrors the lock switch state onto the fingerprint preference.
            fingerprintPref.setEnabled(lockPref.isChecked());
        } else if (KatalkMoleSettings.CACHE_SIZE_KEY.equals(key)) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.clear_cache))
                    .setMessage(getString(R.string.clear_cache_msg))

                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A clear already running is cancelled before a new one starts, so
                            // only one task writes to the Pictures folder.
                            if (clearMediaTask != null) {
                                if (!clearMediaTask.isCancelled()) {
                                    clearMediaTask.cancel(true);
                                }
                            }

                            // The task keeps the activity only through a weak reference.
                            clearMediaTask = new ClearMediaTask(SettingActivity.this);
                            clearMediaTask.execute();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create()
                    .show();
        }

        // Returns false for every key, leaving any remaining default handling to the framework.
        return false;
    }

    /**
     * Called on the main thread from ClearMediaTask.onPostExecute. On success the summary is set
     * to a fixed text without a rescan; on failure it keeps its old value and a toast is shown.
     */
    public void onCacheSizeCleared(boolean successful) {
        if (successful) {
            cacheSizePref.setSummary(getString(R.string.cache_size) + "0 MB");
        } else {
            Toast.makeText(this, getString(R.string.clear_cache__error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the color strings from KatalkMoleSettings.sBackgroundColors in a grid and tracks the
     * choice in two ways: by tapped index, or by a color string when nothing has been tapped.
     */
    class ColorPickerAdapter extends ArrayAdapter<String> {

        /**
         * -1 means no cell has been tapped yet.
         */
        private int selectedIndex = -1;
        /**
         * Color to mark when no index is set; applyColor replaces it with the saved value.
         */
        private String selectedColor = "#818b9c";

        public ColorPickerAdapter(Context context, int resource) {
            // The resource id is not used for inflation here because getView inflates
            // R.layout.grid_color_item itself.
            super(context, resource);
            addAll(KatalkMoleSettings.sBackgroundColors);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one.
            if (convertView == null) {
                convertView = LayoutInflater.from(SettingActivity.this).inflate(R.layout.grid_color_item, parent, false);
            }

            String color = getItem(position);
            int colorCode;
            try {
                colorCode = Color.parseColor(color);
            } catch (Exception e) {
                // Any string Color.parseColor rejects is drawn in the default gray, but it stays
                // in the list as given.
                colorCode = Color.parseColor("#818b9c");
            }

            View view = convertView.findViewById(R.id.color_view);
            view.setBackgroundColor(colorCode);

            ImageView iv = convertView.findViewById(R.id.image_check);
            // Example: after applyColor("#ff0000"), the cell holding "#ff0000" shows the check; if
            // a string appears twice in the list, both of its cells show it.
            iv.setVisibility(selectedIndex == position || color.equals(selectedColor) ? View.VISIBLE : View.GONE);
            // Keeps the check icon drawn above the color view.
            iv.bringToFront();
            return convertView;
        }

        public void setSelectedPosition(int position) {
            // The index is set first so getSelectedColor returns the tapped item. Copying it into
            // selectedColor clears the check from the previously applied color.
            selectedIndex = position;
            selectedColor = getSelectedColor();
            notifyDataSetChanged();
        }

        @Nullable
        @Override
        public String getItem(int position) {
            return super.getItem(position);
        }

        private void applyColor(String color) {
            // Resetting the index makes getSelectedColor fall back to this string.
            selectedColor = color;
            selectedIndex = -1;
        }

        public String getSelectedColor() {
            // With no item tapped this returns the color passed to applyColor when the grid holds
            // it, so OK keeps the checked cell; otherwise the default gray.
            return selectedIndex >= 0
                    ? getItem(selectedIndex)
                    : getPosition(selectedColor) >= 0 ? selectedColor : "#818b9c";
        }
    }

    /**
     * Builds the background color dialog from the saved BACKGROUND_COLOR value; nothing is saved
     * until OK is pressed.
     */
    private AlertDialog createColorDialog() {
        LayoutInflater factory = (LayoutInflater) this.getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        final View v = factory.inflate(R.layout.grid_color_picker, findViewById(R.id.grid_color_picker));
        final GridView gridView = v.findViewById(R.id.grid_color_view);

        // -1 is passed as the resource because the adapter inflates its own cell layout.
        SettingActivity.ColorPickerAdapter adapter = new SettingActivity.ColorPickerAdapter(this, -1);
        gridView.setAdapter(adapter);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String prevColor = preferences.getString("BACKGROUND_COLOR", "#818b9c");
        // Applied before the dialog is shown so the saved color's cell appears checked.
        adapter.applyColor(prevColor);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPosition(position);
            }
        });

        CheckBox checkBox = v.findViewById(R.id.default_color);
        // The box starts checked only when the saved value is exactly "#00000000".
        checkBox.setChecked("#00000000".equals(prevColor));

        return new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog)
                .setTitle(getString(R.string.background_color))
                .setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CheckBox checkBox = v.findViewById(R.id.default_color);
                        // When the box is checked its fixed value wins over any grid selection.
                        if (checkBox.isChecked()) {
                            saveStringPreference("BACKGROUND_COLOR", "#00000000");
                        } else {
                            saveStringPreference("BACKGROUND_COLOR", adapter.getSelectedColor());
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the request code given to startActivityForResult; 11 and 12 come from the
        // ringtone branches and 9191 from requestOverlayPermission.
        if (requestCode == 13) {
            if (resultCode == RESULT_OK) {
                if (passwordDialog == null) {
                    passwordDialog = createPasswordDialog();
                }
                passwordDialog.show();
            }
        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // A null picked URI, as for the silent choice, leaves the saved ringtone
                    // unchanged.
                    if (uri != null) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor spe = sp.edit();
                        spe.putString("RINGTONE", uri.toString());
                        // commit writes synchronously; its boolean result is ignored.
                        spe.commit();
                    }
                }
            }
        } else if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor spe = sp.edit();
                        spe.putString("USER_RINGTONE", uri.toString());
                        spe.commit();
                    }
                }
            }
        } else if (requestCode == 9191) {
            // The result code is not used; the permission itself is checked again after returning
            // from the settings screen.
            if (!Settings.canDrawOverlays(this)) {
                if (overlayDialog == null) {
                    // Still not granted, so the explanation dialog is shown again and the user can
                    // retry.
                    overlayDialog = createOverlayPermissionDialog();
                }
                overlayDialog.show();
            } else {
                floatingButtonPref.setEnabled(true);
                // Posts the granted state on the default EventBus for subscribers outside this
                // activity.
                EventBus.getDefault().post(new OverlayPermissionEvent(true));
            }
        }
    }

    /**
     * Writes one string to the default SharedPreferences synchronously on the calling thread.
     */
    final void saveStringPreference(String name, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(name, value);
        spe.commit();
    }

    public void checkOverlayPermission() {
        // Below Android M nothing is checked, so the switch simply keeps its new state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the permission is already granted nothing happens.
            if (!Settings.canDrawOverlays(this)) {
                if (overlayDialog == null) {
                    overlayDialog = createOverlayPermissionDialog();
                }
                overlayDialog.show();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestOverlayPermission() {
        // The package URI opens the overlay settings for this app directly; the result returns
        // under request code 9191.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.brivivex.katalkcapturer"));
        try {
            startActivityForResult(intent, 9191);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, getString(R.string.cant_find_overlay), Toast.LENGTH_LONG).show();
        }
    }

    private AlertDialog createOverlayPermissionDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(getString(R.string.overlay_dialog_title))
                .setMessage(getString(R.string.overlay_dialog_message))
                .setPositiveButton(getString(R.string.overlay_dialog_setting), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        requestOverlayPermission();
                    }
                })
                .setNegativeButton(getString(R.string.single_decline), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setCancelable(false)
                .create();
    }

    /**
     * Builds a dialog with a password field and a confirmation field. Both fields have watchers,
     * so the mismatch notice is correct whichever field is edited last.
     */
    private AlertDialog createPasswordDialog() {
        final LayoutInflater factory = (LayoutInflater) this.getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        final View pass = factory.inflate(R.layout.password_input, findViewById(R.id.password_layout));
        final EditText passwordEdit = pass.findViewById(R.id.password_edit);
        final EditText passwordConfirmEdit = pass.findViewById(R.id.password_edit_again);
        final TextView passwordAlert = pass.findViewById(R.id.password_info);

        passwordConfirmEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: first field "ab" and confirmation "a" shows the notice; typing "b" into
                // the confirmation hides it.
                if (editable.toString().equals(passwordEdit.getText().toString())) {
                    passwordAlert.setVisibility(View.GONE);
                } else {
                    passwordAlert.setVisibility(View.VISIBLE);
                }
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().equals(passwordConfirmEdit.getText().toString())) {
                    passwordAlert.setVisibility(View.GONE);
                } else {
                    passwordAlert.setVisibility(View.VISIBLE);
                }
            }
        });

        return new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog)
                .setView(pass)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String pass1 = passwordEdit.getText().toString();
                                String pass2 = passwordConfirmEdit.getText().toString();
                                // On a mismatch the dialog closes and nothing is saved. Two empty
                                // fields count as equal, so the value for the empty string is
                                // saved.
                                if (pass1.equals(pass2)) {
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor spe = sp.edit();
                                    // Stores the string returned by
                                    // PasswordManager.encryptPasswordString under the key
                                    // "password", not the typed text.
                                    spe.putString("password", PasswordManager.encryptPasswordString(pass1));
                                    spe.commit();
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .create();
    }

    private void openAlertUserManagement() {
        Intent i = new Intent(SettingActivity.this, AlertUserManagementActivity.class);
        startActivity(i);
    }

    private void openBlockUserManagement() {
        Intent i = new Intent(SettingActivity.this, UserManagementActivity.class);
        startActivity(i);
    }

    private void openKeywordManagement() {
        Intent i = new Intent(SettingActivity.this, KeywordManagementActivity.class);
        startActivity(i);
    }

    /**
     * Static and holding the activity through a WeakReference, so a running delete does not keep a
     * finished activity in memory; if the activity is gone, no work or callback happens.
     */
    static class ClearMediaTask extends AsyncTask<Void, Integer, Boolean> {

        private WeakReference<SettingActivity> activityRef;

        public ClearMediaTask(SettingActivity activity) {
            activityRef = new WeakReference<SettingActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // A null reference falls through and returns false.
                SettingActivity activity = activityRef.get();
                if (activity != null) {
                    // Targets the Pictures folder under the app's external files directory.
                    File pictures = new File(activity.getExternalFilesDir(null), Environment.DIRECTORY_PICTURES);
                    // The result is that of deleting the Pictures folder itself, so it is true
                    // only when the whole folder, children included, was removed.
                    return deleteRecursively(pictures);
                }
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
            return false;
        }

        /**
         * Deletes children before their parent because a directory must be empty before
         * File.delete can remove it. Results for children are ignored; a child that stays keeps
         * its parent non-empty, so the top-level delete returns false.
         */
        private boolean deleteRecursively(File fileOrDirectory) throws IOException {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursively(child);

            return fileOrDirectory.delete();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; if the activity has been collected, the result is dropped.
            final SettingActivity activity = activityRef.get();
            if (activity != null) {
                activity.onCacheSizeCleared(result);
            }
        }
    }
}
