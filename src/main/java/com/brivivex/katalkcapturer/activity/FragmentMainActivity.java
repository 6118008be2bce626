package com.brivivex.katalkcapturer.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import app.chat.ChattingFragment;
import app.chat.UsageGuideFragment;

/**
 * The launcher: one container showing the room list, and the screens it opens on the back stack.
 */
public class FragmentMainActivity extends AppCompatActivity implements ChattingFragment.InteractionListener {
    /** The page the image pager shows. */
    public static int currentIndex;

    /** SearchActivity returns the room of the tapped message, which opens as a room tapped in the list does. */
    final ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onSearchResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ChattingFragment.newInstance())
                    .commit();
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
            saveState(result.getData().getBundleExtra("com.epiphany.notiarchive.extra.MESSAGE"));
        }
    }

    @Override
    public void finishActivity() {
        finish();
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
