/*
 * Stand-in for PhotoView (com.github.chrisbanes:PhotoView): an ImageView zoomed by its
 * PhotoViewAttacher (see PhotoViewAttacher.java for why).
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new PhotoViewAttacher(this);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor sets its picture before the attacher exists.
        if (attacher != null) {
            attacher.update();
        }
    }
}
