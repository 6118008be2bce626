/*
 * Decodes an image file on a background thread at a reduced sample size and shows it in an
 * ImageView held only weakly. When zoomable, the bitmap is fitted and centred in the view, then
 * handed to PhotoViewAttacher so it can be zoomed.
 */
package com.brivivex.katalkcapturer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoViewAttacher;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * The weak reference lets the view be collected while decoding runs; in that case the decoded
     * bitmap is dropped.
     */
    private final WeakReference<ImageView> imageViewReference;
    private int mScale = 1;
    public String mPath = "";
    private boolean mZoomable = false;

    public BitmapWorkerTask(ImageView imageView, int scale, boolean zoomable) {
        imageViewReference = new WeakReference<>(imageView);
        mScale = scale;
        mZoomable = zoomable;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        mPath = params[0];
        return decodeThumbnailBitmap(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
                if (mZoomable) {
                    Matrix imageMatrix = imageView.getImageMatrix();
                    // Fits the whole bitmap inside the view. For example, a 400x800 bitmap in a
                    // 1080x1080 view scales by 1.35 to 540x1080 and is offset 270 px horizontally.
                    imageMatrix.setRectToRect(
                            new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                            new RectF(0, 0, imageView.getWidth(), imageView.getHeight()),
                            Matrix.ScaleToFit.CENTER);
                    new PhotoViewAttacher(imageView).setDisplayMatrix(imageMatrix);
                }
            }
        }
    }

    private Bitmap decodeThumbnailBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A scale of 4 decodes a quarter of each dimension, so 1/16 of the pixels; values of 1 or
        // less decode at full size.
        options.inSampleSize = mScale;
        return BitmapFactory.decodeFile(path, options);
    }
}
