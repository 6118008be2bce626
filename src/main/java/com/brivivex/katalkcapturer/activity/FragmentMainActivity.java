package com.brivivex.katalkcapturer.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import app.ads.AdDialogController;
import app.ads.BannerAdManager;
import app.chat.ChattingFragment;
import app.chat.UsageGuideFragment;
import app.notification.AppLockManager;

/**
 * The launcher: one container showing the room list, and the screens it opens on the back stack.
 */
public class FragmentMainActivity extends AppCompatActivity implements ChattingFragment.InteractionListener {
    /** The page the image pager shows. */
    public static int currentIndex;
    private AppLockManager lockManager;
    /** The banner and the exit sheet, both null while premium is on. */
    private BannerAdManager bannerAdManager;
    private AdDialogController adDialogController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ChattingFragment.newInstance())
                    .commit();
        }
        if (KatalkMoleSettings.isEnable(this, KatalkMoleSettings.SETTING_ENABLE_LOCK)) {
            lockManager = new AppLockManager(this);
            lockManager.start();
        }
        if (!KatalkMoleSettings.isEnable(this, KatalkMoleSettings.PREMIUM)) {
            bannerAdManager = new BannerAdManager(getString(R.string.banner_ad_unit_id));
            bannerAdManager.initialize(this, findViewById(R.id.banner_container));
            adDialogController = new AdDialogController(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (lockManager != null) {
            lockManager.release();
        }
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
            adDialogController.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (lockManager != null) {
            lockManager.pause();
        }
        if (bannerAdManager != null) {
            bannerAdManager.pause();
            adDialogController.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lockManager != null) {
            lockManager.resume(this);
        }
        if (bannerAdManager != null) {
            bannerAdManager.resume();
            adDialogController.resume();
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void openAppGuide() {
        show(UsageGuideFragment.newInstance());
    }

    @Override
    public void openFilter() {
    }

    @Override
    public void finishActivity() {
        // Without premium, leaving goes through the exit sheet, whose close button finishes.
        if (adDialogController != null) {
            adDialogController.show();
        } else {
            finish();
        }
    }

    @Override
    public void saveState(Bundle state) {
    }

    @Override
    public void startActivityForIntent(Intent intent) {
        startActivity(intent);
    }

    /**
     * Back from a screen the room list started: the app is in front again.
     */
    @Override
    public void onDismiss() {
        KatalkMoleSettings.setEnable(this, "pause_fullscreen_ad", false);
    }
}
