// INTERIM, branch h4-messages only: the interface of app/chat/ChattingFragment.java (left out of the build until the
// main-screen slice makes it build), so that MessageFragment.Callbacks compiles. Delete this file at merge.
package app.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.adapter.OverlayListener;

public class ChattingFragment extends Fragment {
    public interface InteractionListener extends OverlayListener {

        void openAppGuide();

        void openFilter();

        void finishActivity();

        void saveState(Bundle state);

        void startActivityForIntent(Intent intent);

        void onImageClicked(View view, String imagePath, String roomName, String packageName, int index, boolean group);
    }
}
