package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivivex.katalkcapturer.R;

/**
 * Views of one row of the search results (layout constraint_item).
 */
public final class ConstraintItemBinding {
    private final ConstraintLayout rootView;
    public final ImageView avatar;
    public final TextView footer;
    public final ImageView image;
    public final TextView subtitle;
    public final TextView time;
    public final TextView title;

    private ConstraintItemBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        avatar = rootView.findViewById(R.id.avatar);
        footer = rootView.findViewById(R.id.footer);
        image = rootView.findViewById(R.id.image);
        subtitle = rootView.findViewById(R.id.subtitle);
        time = rootView.findViewById(R.id.time);
        title = rootView.findViewById(R.id.title);
    }

    public static ConstraintItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new ConstraintItemBinding((ConstraintLayout) inflater.inflate(R.layout.constraint_item, parent, attachToParent));
    }

    public View getRootView() {
        return rootView;
    }
}
