/*
 * Shows one image, zoomable, as a page of an image pager, and tells the enclosing fragment when
 * that image has finished loading. newInstance stores the image path in the arguments bundle, and
 * onCreate reads it back into imagePath. onCreateView uses that path twice: as the PhotoView's
 * transition name and as the source that Glide loads. Whether the load succeeds or fails, the
 * Glide listener starts the parent fragment's postponed enter transition, so the parent's
 * shared-element animation does not wait forever.
 */
package app.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.brivivex.katalkcapturer.R;

public class ImagePageFragment extends Fragment {
    private String imagePath;

    public ImagePageFragment() {
    }

    public static ImagePageFragment newInstance(String path) {
        ImagePageFragment fragment = new ImagePageFragment();
        Bundle args = new Bundle();
        // The same key is read back in onCreate, and NotificationPagerFragment uses it for its own
        // image path, so the two must stay identical.
        args.putString("com.epiphany.notiarchive.extra.IMAGE_PATH", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        // Without arguments, imagePath stays null, and both the transition name and the Glide
        // source are then null.
        if (arguments == null) {
            return;
        }
        if (arguments.containsKey("com.epiphany.notiarchive.extra.IMAGE_PATH")) {
            this.imagePath = arguments.getString("com.epiphany.notiarchive.extra.IMAGE_PATH");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_page, container, false);
        PhotoView photoView = view.findViewById(R.id.image);

        // The image path doubles as the shared-element name, so the parent's transition can match
        // this page by path.
        photoView.setTransitionName(imagePath);

        Glide.with(this.getContext()).load(this.imagePath).listener(new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                // Pages are created by the parent pager's child fragment manager, which is what
                // makes getParentFragment the pager fragment here.
                if (getParentFragment() != null) {
                    getParentFragment().startPostponedEnterTransition();
                }
                // Returning false leaves Glide's normal failure handling on the target in place.
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                // The resource is cast to Drawable, so a non-Drawable result throws
                // ClassCastException here.
                return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
            }

            public boolean handleReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                if (getParentFragment() != null) {
                    getParentFragment().startPostponedEnterTransition();
                }
                // Returning false lets Glide put the drawable into the PhotoView itself.
                return false;
            }
        }).into(photoView);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
