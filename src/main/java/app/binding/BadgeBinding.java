package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivivex.katalkcapturer.R;

/**
 * Views of one colour cell of the background colour dialog (layout badge).
 */
public final class BadgeBinding {
    private final View rootView;
    public final View dividerView;
    public final ImageView iconView;

    private BadgeBinding(View rootView) {
        this.rootView = rootView;
        dividerView = rootView.findViewById(R.id.dividerView);
        iconView = rootView.findViewById(R.id.iconView);
    }

    public static BadgeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new BadgeBinding(inflater.inflate(R.layout.badge, parent, attachToParent));
    }

    public View getRoot() {
        return rootView;
    }
}
