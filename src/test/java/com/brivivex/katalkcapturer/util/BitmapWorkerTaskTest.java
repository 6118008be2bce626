/*
 * Writes a 40×20 PNG to the cache directory and runs BitmapWorkerTask on it with 2 and true. It
 * then checks that the view shows a 20×10 bitmap with the MATRIX scale type.
 */
package com.brivivex.katalkcapturer.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BitmapWorkerTaskTest {
    @Test
    public void putsTheFileDecodedAtItsScaleInAZoomableView() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        // get() waits for the background decode to finish. The main looper is then idled so that
        // anything the task posted back to the UI thread, such as setting the drawable, actually
        // runs.
        new BitmapWorkerTask(view, 2, true).execute(file.getPath()).get();
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // With the argument 2, each side is halved: 40 becomes 20 and 20 becomes 10.
        assertEquals(20, shown.getWidth());
        assertEquals(10, shown.getHeight());
        // MATRIX is the scale type PhotoViewAttacher sets when it attaches to a view.
        assertEquals(ImageView.ScaleType.MATRIX, view.getScaleType());
    }
}
