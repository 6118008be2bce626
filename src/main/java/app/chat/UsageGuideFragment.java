/*
 * Presents a two-button screen that sends the user to system settings. The positive button opens
 * this app's details page in Settings. The negative button has the host activity open
 * notification-listener access and then, after 500 ms, opens an explanation activity. The host
 * must implement ChattingFragment.InteractionListener: onAttach checks this and stores it, and
 * onDetach clears it.
 */
package app.chat;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.settings.activity.ExplainAlertActivity;

import app.binding.DialogBinding;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

public class UsageGuideFragment extends Fragment {

    private DialogBinding binding;

    private ChattingFragment.InteractionListener mListener;

    public UsageGuideFragment() {
    }

    public static UsageGuideFragment newInstance() {
        UsageGuideFragment fragment = new UsageGuideFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChattingFragment.InteractionListener) {
            mListener = (ChattingFragment.InteractionListener) context;
        } else {
            // A host that does not implement the listener fails at attach rather than at the first
            // click.
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so a click after detach does not reach a gone host.
        mListener = null;
        FirebaseCrashlytics.getInstance().log("UsageGuideFragment::onDetach");
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DialogBinding.inflate(inflater);

        bindClickListeners();

        return binding.getRoot();
    }

    private void bindClickListeners() {
        binding.positiveButton.setOnClickListener(this::onSettingsClicked);
        binding.negativeButton.setOnClickListener(this::onNotificationClicked);
    }

    private void onSettingsClicked(View view) {
        openAppSettings();
    }

    private void onNotificationClicked(View view) {
        openNotificationSettings();
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Points the details screen at this app by its package name.
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(getContext(), R.string.failed_app_settings_screen, Toast.LENGTH_LONG).show();
        }
    }

    private void openNotificationSettings() {
        if (mListener != null) {
            // The stored flag is set before the host starts the system screen.
            KatalkMoleSettings.setEnable(getContext(), "pause_fullscreen_ad", true);
            mListener.startActivityForIntent(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }

        // Show the explanation screen shortly after the settings screen opens
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have detached during the 500 ms delay, so a null context skips
                // the launch.
                if (getContext() != null) {
                    startActivity(new Intent(getContext(), ExplainAlertActivity.class));
                }
            }
        }, 500);
    }
}
