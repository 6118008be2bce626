package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.brivivex.katalkcapturer.R;

/**
 * Views of the usage guide (layout dialog).
 */
public final class DialogBinding {
    private final View rootView;
    public final Button negativeButton;
    public final Button positiveButton;

    private DialogBinding(View rootView) {
        this.rootView = rootView;
        negativeButton = rootView.findViewById(R.id.negativeButton);
        positiveButton = rootView.findViewById(R.id.positiveButton);
    }

    public static DialogBinding inflate(LayoutInflater inflater) {
        return new DialogBinding(inflater.inflate(R.layout.dialog, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
