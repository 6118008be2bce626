package app.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import app.binding.BadgeBinding;
import app.chat.rooms.NotificationRepository;
import listener.IntentHandler;
import app.notification.CacheUtils;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.activity.HelpActivityForKitKat;
import com.brivivex.katalkcapturer.activity.KatalkPasswordActivity;
import com.brivivex.katalkcapturer.settings.activity.AppListActivity;
import com.brivivex.katalkcapturer.settings.activity.UserManagementActivity;
import com.brivivex.katalkcapturer.util.PremiumManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private IntentHandler settingsListener;

    private Preference fingerPrintPref = null;
    private AlertDialog overlayDialog;

    private NotificationRepository viewModel;

    private SwitchPreference floatingButtonPref;

    private SwitchPreference enableLockPref = null;

    private Preference cacheSizePref = null;

    private PremiumManager premiumHelper;

    // 오버레이 권한을 요청하기 위해 Intent를 사용하는 경우 onActivityResult 대신 사용
    final ActivityResultLauncher<Intent> overlayPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The result code is not read; the permission is checked again, since the system
                // settings screen reports no outcome.
                if (Settings.canDrawOverlays(requireContext())) {
                    floatingButtonPref.setEnabled(true);
                } else {
                    // One dialog is created lazily and reused by this callback and
                    // showOverlayPrompt().
                    if (overlayDialog == null) {
                        overlayDialog = createOverlayDialog();
                    }

                    // The callback can arrive when the fragment is no longer attached; showing the
                    // dialog then could fail.
                    if (isAdded()) {
                        try {
                            overlayDialog.show();
                        } catch (WindowManager.BadTokenException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }
    );

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement IntentHandler; any other host fails as soon as the
        // fragment attaches.
        if (context instanceof IntentHandler) {
            settingsListener = (IntentHandler) context;
        } else {
            throw new RuntimeException(context + " must implement OnSettingsEventListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Cleared on detach; the click handlers copy it to a local and null-check before use.
        settingsListener = null;
        super.onDetach();
    }

    /**
     * 캐시 폴더 사용 용량 계산 (비동기 작업)
     */
    @SuppressWarnings("SameParameterValue")
    private void calculateSizeAsync(String directoryPath) {
        cacheSizePref.setSummary(getString(R.string.kcs_3) + "...");

        Single.fromCallable(() -> computeSize(directoryPath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::showCacheSize, SettingsFragment::logError);
    }

    /**
     * 이미지 폴더 처리 (비동기 작업)
     */
    private void calculatePicturesSize() {
        cacheSizePref.setSummary(getString(R.string.kcs_3) + "...");

        // getExternalFilesDir returns null when shared storage is not available.
        @SuppressWarnings("ConstantConditions")
        File picturesDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (picturesDir == null) return;

        Single.fromCallable(() -> checkPicturesFolder(picturesDir))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::onCacheFolderChecked, SettingsFragment::logPicturesError);
    }

    /**
     * 이미지 폴더 확인
     *
     * @return 성공 여부
     */
    private static Boolean checkPicturesFolder(File folder) {
        return CacheUtils.ensureDirectory(folder);
    }

    /**
     * 이미지 폴더 처리 오류 기록
     */
    private static void logPicturesError(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * 오류 처리
     */
    private static void logError(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * 폴더 크기 계산을 위한 실질적인 작업 - 전체 파일 크기를 반환함
     */
    private Long computeSize(String directoryPath) {
        return directorySize(directoryPath);
    }

    /**
     * 캐시 폴더 파일 크기를 보여줌
     */
    private void showCacheSize(Long size) {
        cacheSizePref.setSummary(getString(R.string.kcs_3) + formatSize(size));
    }

    /**
     * 캐시 폴더의 용량을 계산
     *
     * @param directoryPath 폴더 명
     */
    private long directorySize(String directoryPath) {
        // Breadth-first walk over a work list instead of recursion, so deep trees do not grow the
        // call stack.
        long size = 0;

        File directory = new File(directoryPath);
        if (!directory.exists())
            return size;

        // A plain file path returns its own length whatever its name; the "mi_" filter applies
        // only inside a directory.
        if (!directory.isDirectory())
            return directory.length();

        List<File> files = new LinkedList<>();
        File node;
        files.add(directory);

        while (!files.isEmpty()) {
            node = files.remove(0);
            if (!node.exists()) continue;

            File[] subNodes = node.listFiles();
            // listFiles() returns null for unreadable directories or I/O errors; those nodes add
            // nothing.
            if (subNodes == null || subNodes.length == 0) continue;

            for (File child : subNodes) {
                String childName = child.getName();

                // 이름에 "mi_"가 포함된 파일만 합산함
                if (childName.contains("mi_"))
                    size += child.length();

                // Directories are queued whether or not their name matches, so matching files in
                // any subfolder are still counted.
                if (child.isDirectory()) files.add(child);
            }
        }

        return size;
    }

    /**
     * 문자열 포맷 - 계산된 크기를 적당한 용량 단위로 만들고자 함
     */
    String formatSize(Long size) {
        // Worked example: 1536 gives exp 1, "K" and "1.5 KB". 5,000,000 gives exp 2 (log ratio
        // about 2.22), "M" and 5,000,000 / 1,048,576, shown as "4.8 MB".
        if (size < 1024) return size + " B";
        int exp = (int) (Math.log(size) / Math.log(1024));
        // exp is at least 1 here because size is 1024 or more, so charAt(exp - 1) starts at 'K'.
        String pre = String.valueOf("KMGTPE".charAt(exp - 1));
        return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(1024, exp), pre);
    }

    /**
     * 오버레이 권한이 필요함을 알릴 다이얼로그
     */
    private AlertDialog createOverlayDialog() {
        return new AlertDialog.Builder(requireContext(), R.style.KS_42)
                .setTitle(R.string.KF_429)
                .setMessage(R.string.KF_424)
                .setPositiveButton(R.string.OK, (dialogInterface, i) -> requestOverlayPermission())
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> floatingButtonPref.setChecked(false))
                .setCancelable(false)
                .create();
    }

    /**
     * 배경 색상 선택 다이얼로그
     */
    private AlertDialog createColorDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = layoutInflater.inflate(R.layout.kakao_colors, null);
        RecyclerView recyclerView = rootView.findViewById(R.id.itemsView);

        ColorAdapter adapter = new ColorAdapter(KatalkMoleSettings.sBackgroundColors);
        recyclerView.setLayoutManager(new GridLayoutManager(requireActivity(), 5));
        recyclerView.setAdapter(adapter);

        String color = KatalkMoleSettings.getString(requireActivity(), "BACKGROUND_COLOR", "#C6D4DF");
        adapter.setSelectedColor(color);

        CheckBox transparentCheck = rootView.findViewById(R.id.transparentCH);
        // The checkbox starts checked only for the exact string "#00000000". Other fully
        // transparent spellings leave it unchecked.
        boolean isTransparent = "#00000000".equals(color);
        transparentCheck.setChecked(isTransparent);

        return new AlertDialog.Builder(requireContext(), R.style.KS_42)
                .setTitle(R.string.KF_659)
                .setView(rootView)
                .setPositiveButton(
                        R.string.OK,
                        (dialogInterface, i) -> {
                            // The transparent checkbox wins over any grid choice.
                            String selectedColor = "#00000000";
                            if (!transparentCheck.isChecked()) {
                                String adapterColor = adapter.getSelectedColor();

                                // 선택한 색상이 투명색이면 기본 색상으로 대체
                                selectedColor = "#00000000".equals(adapterColor) ? "#818b9c" : adapterColor;
                            }

                            KatalkMoleSettings.setString(requireActivity(), "BACKGROUND_COLOR", selectedColor);
                        }
                )
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                })
                .create();
    }

    /**
     * Grid adapter for the background colour dialog. The list is raw and each item is cast to a
     * String colour such as "#C6D4DF" when bound.
     */
    public static class ColorAdapter extends RecyclerView.Adapter {

        private final List colors;

        /**
         * NO_POSITION (-1) means no cell has been tapped since the dialog opened. Until then the
         * check mark follows selectedColor by string match.
         */
        private int selectedIndex = RecyclerView.NO_POSITION;

        private String selectedColor = "#C6D4DF";

        public ColorAdapter(List colors) {
            this.colors = colors;
        }

        private String getColor(int position) {
            return (String) colors.get(position);
        }

        private void setSelectedColor(String color) {
            this.selectedColor = color;
            // Resetting the index makes the stored colour, not an earlier tap, decide which cell
            // is marked.
            this.selectedIndex = RecyclerView.NO_POSITION;
        }

        public String getSelectedColor() {
            // With no tap, selectedColor is returned. So confirming without touching the grid
            // keeps the stored colour.
            return selectedIndex >= 0
                    ? getColor(selectedIndex)
                    : selectedColor;
        }

        public void selectItem(int index) {
            this.selectedIndex = index;
            // Copying the tapped colour into selectedColor clears the string match on the old
            // colour, so only the new cell keeps the mark after notifyDataSetChanged().
            this.selectedColor = getSelectedColor();

            notifyDataSetChanged();
        }

        public void bindItem(ColorViewHolder holder, int position) {
            // The holder's current binding position is used instead of the position argument, so
            // the colour and the mark are read for the same index.
            int adapterPosition = holder.getBindingAdapterPosition();
            String color = getColor(adapterPosition);
            int parsedColor;
            try {
                parsedColor = Color.parseColor(color);
            } catch (Exception e) {
                // A string Color.parseColor rejects is drawn as the default "#C6D4DF" instead of
                // failing the bind.
                parsedColor = Color.parseColor("#C6D4DF");
            }

            holder.binding.dividerView.setBackgroundColor(parsedColor);

            // The mark is shown if the cell is the tapped index or has the same text as
            // selectedColor. A list with the same colour twice marks both.
            boolean showImage = this.selectedIndex == adapterPosition
                    || color.equals(selectedColor);

            holder.binding.iconView.setVisibility(showImage ? View.VISIBLE : View.GONE);

            holder.binding.iconView.bringToFront();
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BadgeBinding binding = BadgeBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);

            return new ColorViewHolder(binding);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ColorViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return colors.size();
        }

        class ColorViewHolder extends RecyclerView.ViewHolder {
            BadgeBinding binding;

            public ColorViewHolder(BadgeBinding binding) {
                super(binding.getRoot());

                this.binding = binding;

                binding.dividerView
                        .setOnClickListener(this::onItemClick);
            }

            private void onItemClick(View view) {
                ColorAdapter.this.selectItem(getBindingAdapterPosition());
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // Returning true lets the preference store the new value; any other key returns false and
        // the change is rejected.
        if ("theme".equals(key)) {
            String mode = newValue.toString();
            SecretMessageViewer.applyTheme(mode);

            return true;
        } else if ("allow_all_app".equals(key)) {
            KatalkMoleSettings.setEnable(requireActivity(), "all_app_type_message", true);

            return true;
        }

        return false;
    }

    /**
     * A click preference is toggled before this listener runs. The ENABLE_LOCK branch therefore
     * reads the switch's new state.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if ("PASSWORD".equals(key)) {
            // 비밀번호 설정 페이지
            Intent intent = new Intent(requireActivity(), KatalkPasswordActivity.class);
            intent.putExtra("setting", true);

            IntentHandler listener = settingsListener;
            if (listener != null)
                listener.openIntent(intent);
        } else if ("BACKGROUND_COLOR".equals(key)) {
            // 배경 화면 색상 설정
            if (isAdded()) {
                try {
                    createColorDialog().show();
                } catch (WindowManager.BadTokenException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else if ("app_list".equals(key)) {
            // 열람할 앱 목록 설정 페이지
            Intent intent = new Intent(requireActivity(), AppListActivity.class);

            IntentHandler listener = settingsListener;
            if (listener != null)
                listener.openIntent(intent);
        } else if ("premium".equals(key)) {
            if (premiumHelper == null) {
                premiumHelper = new PremiumManager(requireContext());
            }
            premiumHelper.show();
        } else if ("FLOATING_BUTTON".equals(key)) {
            // 오버레이(Overlay) 권한 요청 다이얼로그
            showOverlayPrompt();
        } else if ("ENABLE_LOCK".equals(key)) {
            fingerPrintPref.setEnabled(enableLockPref.isChecked());
        } else if (KatalkMoleSettings.CACHE_SIZE_KEY.equals(key)) {
            if (isAdded()) {
                try {
                    new AlertDialog.Builder(requireContext(), R.style.KS_42)
                            .setTitle(R.string.KF_442)
                            .setMessage(R.string.KF_444)
                            .setPositiveButton(R.string.OK, (dialogInterface, i) -> calculatePicturesSize())
                            .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                            })
                            .create()
                            .show();
                } catch (WindowManager.BadTokenException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else if ("faq".equals(key)) {
            // 자주 묻는 질문 페이지(FAQ)
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appmaker.example/faq-messageapp"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if ("email".equals(key)) {
            // 제품 관련 문의, 오류 관련 이메일
            sendFeedbackEmail();
        } else if ("help".equals(key)) {
            // 도움말 페이지
            openHelp();
        } else if ("youtube".equals(key)) {
            // 메세지 몰래 보기 유투브
            try {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/results?search_query=%22%EB%A9%94%EC%84%B8%EC%A7%80+%EB%AA%B0%EB%9E%98%EB%B3%B4%EA%B8%B0%22"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if ("block".equals(key)) {
            // 차단 사용자 관리 페이지
            Intent intent = new Intent(requireActivity(), UserManagementActivity.class);

            IntentHandler listener = settingsListener;
            if (listener != null)
                listener.openIntent(intent);
        }

        // Returning false lets the preference go on to launch its own intent, if one is set.
        return false;
    }

    private void openHelp() {
        Intent helpIntent = new Intent(requireActivity(), HelpActivityForKitKat.class);

        IntentHandler listener = settingsListener;
        if (listener != null) listener.openIntent(helpIntent);
    }

    private void sendFeedbackEmail() {
        // ACTION_SENDTO with a mailto URI only matches mail apps; if there is none, a toast is
        // shown instead.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@appmaker.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "Mobile Device : " + android.os.Build.DEVICE + "\n version : " + (getVersionCode(requireActivity())) + "\n");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(requireActivity(), getResources().getString(R.string.KF_613), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The summary is reset to "0 MB" on success before the view model removes the messages whose
     * picture is gone.
     */
    public void onCacheFolderChecked(boolean checked) {
        if (checked) {
            cacheSizePref.setSummary(getString(R.string.kcs_3) + "0" + " MB");
            // viewModel is assigned at the end of onCreatePreferences, before any dialog can
            // trigger this path.
            viewModel.removeMissingPictureMessages(removed -> showClearResult(removed));
        } else {
            Toast.makeText(requireActivity(), R.string.KF_448, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The Unit return type lets this method serve as a Kotlin function-type callback; it returns
     * null.
     */
    private Unit showClearResult(Boolean result) {
        Toast.makeText(requireActivity(), result ? R.string.KF_446 : R.string.KF_448, Toast.LENGTH_LONG).show();
        return null;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Every key looked up below must exist in R.xml.prefs; findPreference returns null for a
        // missing key and the next call would throw.
        setPreferencesFromResource(R.xml.prefs, rootKey);

        // 선택한 앱(들)의 메시지를 몰래 열람
        findPreference("app_list").setOnPreferenceClickListener(this);

        // 비밀번호 설정
        findPreference("PASSWORD").setOnPreferenceClickListener(this);

        // 배경색상 설정
        findPreference("BACKGROUND_COLOR").setOnPreferenceClickListener(this);

        // 제품 및 오류 문의 담당자 이메일
        findPreference("email").setOnPreferenceClickListener(this);

        // FAQ 클릭하면 FAQ 사이트로 이동
        findPreference("faq").setOnPreferenceClickListener(this);

        // 자세한 도움말 페이지
        findPreference("help").setOnPreferenceClickListener(this);

        // 특정 사용자에게서 온 메세지 차단하기
        findPreference("block").setOnPreferenceClickListener(this);

        // 프리미엄 구매
        findPreference("premium").setOnPreferenceClickListener(this);

        // 테마 선택
        findPreference("theme").setOnPreferenceChangeListener(this);

        // 이미지 캐시 용량
        cacheSizePref = findPreference(KatalkMoleSettings.CACHE_SIZE_KEY);

        // 캐시폴더 용량 확인
        cacheSizePref.setOnPreferenceClickListener(this);

        floatingButtonPref = findPreference("FLOATING_BUTTON");
        floatingButtonPref.setOnPreferenceClickListener(this);

        enableLockPref = findPreference("ENABLE_LOCK");

        fingerPrintPref = findPreference("finger_print");

        enableLockPref.setOnPreferenceClickListener(this);

        // The fingerprint option is enabled only while the lock switch is on, and is kept in step
        // on each ENABLE_LOCK click.
        fingerPrintPref.setEnabled(enableLockPref.isChecked());

        // 지문인식 기능 허용 여부
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            checkFingerprint();
        } else {
            getPreferenceScreen().removePreference(fingerPrintPref);
        }

        // 이미지 폴더 위치
        @SuppressWarnings("ConstantConditions")
        File cacheDirectory = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (cacheDirectory != null) {
            // 이미지 폴더 사용량 확인
            calculateSizeAsync(cacheDirectory.getAbsolutePath());
        }

        // 한글이면 유투브 정보
        String language = Locale.getDefault().getLanguage();
        Preference youtube = findPreference("youtube");
        String korean = Locale.KOREA.getLanguage();
        // Only the language is compared, so every Korean-language locale shows the entry, whatever
        // its country.
        if (language.equals(korean)) {
            youtube.setOnPreferenceClickListener(this);
        } else {
            getPreferenceScreen().removePreference(youtube);
        }

        viewModel =
                new ViewModelProvider(this).get(NotificationRepository.class);
    }

    private void checkFingerprint() {
        try {
            BiometricManager biometricManager = BiometricManager.from(requireActivity());

            // From API 30 the authenticator type must be given explicitly; older releases use the
            // no-argument check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
                    getPreferenceScreen().removePreference(findPreference("finger_print"));
                }
            } else if (biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) {
                getPreferenceScreen().removePreference(findPreference("finger_print"));
            }
        } catch (SecurityException se) {
            getPreferenceScreen().removePreference(findPreference("finger_print"));

            Toast
                    .makeText(requireActivity(), R.string.KF_550, Toast.LENGTH_LONG)
                    .show();
        }
    }

    public int getVersionCode(Context context) {
        // Stays 1 if the package lookup fails, so the feedback mail still has a version line.
        int versionCode = 1;

        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return versionCode;
    }

    public void requestOverlayPermission() {
        // The flag is stored before the system overlay settings screen opens.
        KatalkMoleSettings.setEnable(requireActivity(), "pause_fullscreen_ad", true);

        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.brivivex.katalkcapturer"));
        try {
            overlayPermissionLauncher.launch(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // 오버레이 권한 확인
    public void showOverlayPrompt() {
        // Overlay permission is a runtime check only from API 23; older releases show no prompt.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(requireActivity())) {
                if (overlayDialog == null) {
                    overlayDialog = createOverlayDialog();
                }

                if (isAdded()) {
                    try {
                        overlayDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }
    }
}
