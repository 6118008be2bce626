package com.brivivex.katalkcapturer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.fragment.DetailImageFragment;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import app.ads.AdDialogController;
import app.ads.BannerAdManager;
import app.chat.ChattingFragment;
import app.chat.MessageFragment;
import app.chat.NotificationPagerFragment;
import app.chat.UsageGuideFragment;
import app.chat.rooms.MessageViewModel;
import app.notification.AppLockManager;
import kotlin.Unit;

/**
 * The launcher: one container showing the room list, and the screens it opens on the back stack.
 */
public class FragmentMainActivity extends AppCompatActivity implements MessageFragment.Callbacks,
        NotificationPagerFragment.DetailImageListener, DetailImageFragment.OnDetailImageInteractionListener {
    /** The page the image pager shows. */
    public static int currentIndex;
    /** The room whose messages are shown, and its app. */
    private String openRoom;
    private String openPackage;
    private AppLockManager lockManager;
    /** The banner and the exit sheet, both null while premium is on. */
    private BannerAdManager bannerAdManager;
    private AdDialogController adDialogController;

    /** SearchActivity returns the room of the tapped message, which opens as a room tapped in the list does. */
    final ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onSearchResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_main);
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);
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
        searchLauncher.launch(new Intent(this, SearchActivity.class));
    }

    private void onSearchResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            showRoom(result.getData().getBundleExtra("com.epiphany.notiarchive.extra.MESSAGE"));
        }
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
    public void showRoom(Bundle args) {
        openRoom = args.getString("roomName");
        openPackage = args.getString("packageName");
        show(MessageFragment.newInstance(args));
    }

    @Override
    public void onMessagesRead() {
        new ViewModelProvider(this).get(MessageViewModel.class)
                .markRoomAsRead(openRoom, openPackage, read -> Unit.INSTANCE, error -> Unit.INSTANCE);
    }

    /**
     * Back on the room list: the room that was open is read, and no room is open any more.
     */
    private void onBackStackChanged() {
        if (openRoom != null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            SecretMessageViewer.clearUnread(openRoom);
            SecretMessageViewer.setCurrentRoom(null);
            openRoom = null;
        }
    }

    /**
     * The room was read and deleted: nothing of it is unread any more.
     */
    @Override
    public void onRoomDeleted(String roomName) {
        SecretMessageViewer.clearUnread(roomName);
    }

    @Override
    public void onExportRequested(String roomName, String packageName, boolean group) {
        show(NotificationPagerFragment.newInstance(roomName, packageName, 0, group, null));
    }

    /**
     * Index -1 lets the pager find the tapped image by its path among the room's images.
     */
    @Override
    public void onImageClicked(View view, String imagePath, String roomName, String packageName, int index, boolean group) {
        show(NotificationPagerFragment.newInstance(roomName, packageName, -1, group, imagePath));
    }

    /**
     * The image after the deleted one now stands at its index.
     */
    @Override
    public void onImageDeleted(int index) {
        currentIndex = index;
    }

    @Override
    public void onTransitionReady(boolean transitionDone) {
        if (transitionDone) {
            supportStartPostponedEnterTransition();
        }
    }

    @Override
    public void onPageSelected(int pos) {
        // The pager has already set currentIndex to this page.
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
