package app.binding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivex.katalkcapturer.R;

/**
 * Views of layout thumbnail, the floating bubble: the sender's avatar with the unread badge over
 * it. The container is the root.
 */
public final class ThumbnailBinding {
    public final FrameLayout containerLayout;
    public final ImageView imageView;
    public final TextView captionText;

    private ThumbnailBinding(FrameLayout root) {
        this.containerLayout = root;
        this.imageView = root.findViewById(R.id.image_view);
        this.captionText = root.findViewById(R.id.caption_text);
    }

    public FrameLayout getRoot() {
        return containerLayout;
    }

    public static ThumbnailBinding inflate(LayoutInflater inflater) {
        return new ThumbnailBinding((FrameLayout) inflater.inflate(R.layout.thumbnail, null, false));
    }
}
