package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brivivex.katalkcapturer.R;

/**
 * Views of the exit sheet of AdDialogController (layout ad_dialog).
 */
public final class AdDialogBinding {
    private final View rootView;
    public final FrameLayout adContainer;
    public final Button cancelButton;
    public final Button closeButton;

    private AdDialogBinding(View rootView) {
        this.rootView = rootView;
        adContainer = rootView.findViewById(R.id.adContainer);
        cancelButton = rootView.findViewById(R.id.cancelButton);
        closeButton = rootView.findViewById(R.id.closeButton);
    }

    public static AdDialogBinding inflate(LayoutInflater inflater) {
        return new AdDialogBinding(inflater.inflate(R.layout.ad_dialog, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
