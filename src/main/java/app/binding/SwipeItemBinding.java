package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivex.katalkcapturer.R;
import com.daimajia.swipe.SwipeLayout;

/**
 * Views of one row of the room list (layout swipe_item).
 */
public final class SwipeItemBinding {
    public final ImageView avatar;
    public final TextView count;
    public final Button deleteButton;
    public final RelativeLayout headerLayout;
    public final ImageView icon;
    public final ImageView image;
    public final TextView message;
    public final TextView name;
    public final ImageButton shareButton;
    public final SwipeLayout swipeLayout;
    public final TextView time;
    public final TextView title;

    private SwipeItemBinding(SwipeLayout rootView) {
        swipeLayout = rootView;
        avatar = rootView.findViewById(R.id.avatar);
        count = rootView.findViewById(R.id.count);
        deleteButton = rootView.findViewById(R.id.deleteButton);
        headerLayout = rootView.findViewById(R.id.headerLayout);
        icon = rootView.findViewById(R.id.icon);
        image = rootView.findViewById(R.id.image);
        message = rootView.findViewById(R.id.message);
        name = rootView.findViewById(R.id.name);
        shareButton = rootView.findViewById(R.id.shareButton);
        time = rootView.findViewById(R.id.time);
        title = rootView.findViewById(R.id.title);
    }

    public static SwipeItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new SwipeItemBinding((SwipeLayout) inflater.inflate(R.layout.swipe_item, parent, attachToParent));
    }

    public View getRoot() {
        return swipeLayout;
    }
}
