package app.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.SecretMessageViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host of the room screen and the image pager until activity.FragmentMainActivity exists: one container, the
 * room given by the intent's extras opened in it, and the callbacks of both fragments as the main screen answers them.
 */
public class RoomHostActivity extends AppCompatActivity
        implements MessageFragment.Callbacks, NotificationPagerFragment.DetailImageListener {
    final List<Integer> deletedImages = new ArrayList<>();
    private final int container = View.generateViewId();
    private String room;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.setId(container);
        setContentView(layout);
        room = getIntent().getStringExtra("roomName");
        getSupportFragmentManager().beginTransaction()
                .replace(container, MessageFragment.newInstance(getIntent().getExtras())).commitNow();
    }

    private void openPager(String roomName, String packageName, int index, boolean group, String path) {
        getSupportFragmentManager().beginTransaction()
                .replace(container, NotificationPagerFragment.newInstance(roomName, packageName, index, group, path))
                .addToBackStack(null).commit();
    }

    @Override
    public void onMessagesRead() {
        SecretMessageViewer.clearUnread(room);
    }

    @Override
    public void onExportRequested(String roomName, String packageName, boolean group) {
        openPager(roomName, packageName, 0, group, null);
    }

    @Override
    public void onImageClicked(View view, String imagePath, String roomName, String packageName, int index, boolean group) {
        openPager(roomName, packageName, -1, group, imagePath);
    }

    @Override
    public void onImageDeleted(int i) {
        deletedImages.add(i);
    }

    @Override
    public void onRoomOpened(String roomName) {
    }

    @Override
    public void onTransitionReady(boolean transitionDone) {
    }

    @Override
    public void onPageSelected(int pos) {
    }

    @Override
    public void openAppGuide() {
    }

    @Override
    public void openFilter() {
    }

    @Override
    public void finishActivity() {
    }

    @Override
    public void saveState(Bundle state) {
    }

    @Override
    public void startActivityForIntent(Intent intent) {
    }

    @Override
    public void onDismiss() {
    }
}
