package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brivivex.katalkcapturer.R;

/**
 * Views of the image pager (layout image_detail): the pages, the header with avatar, sender and time, and the
 * delete button.
 */
public final class ImageDetailBinding {
    private final View rootView;
    public final ViewPager viewPager;
    public final View leftPanel;
    public final ImageView imageView;
    public final TextView titleText;
    public final TextView subtitleText;
    public final ImageButton closeButton;

    private ImageDetailBinding(View rootView) {
        this.rootView = rootView;
        viewPager = rootView.findViewById(R.id.viewPager);
        leftPanel = rootView.findViewById(R.id.leftPanel);
        imageView = rootView.findViewById(R.id.imageView);
        titleText = rootView.findViewById(R.id.titleText);
        subtitleText = rootView.findViewById(R.id.subtitleText);
        closeButton = rootView.findViewById(R.id.closeButton);
    }

    public View getRoot() {
        return rootView;
    }

    public static ImageDetailBinding inflate(LayoutInflater inflater) {
        return new ImageDetailBinding(inflater.inflate(R.layout.image_detail, null, false));
    }
}
