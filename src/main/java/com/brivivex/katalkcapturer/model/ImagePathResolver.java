package com.brivivex.katalkcapturer.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.brivivex.katalkcapturer.database.MessageDBHelper;

import java.io.File;

/**
 * Finds the files behind the older msg_data rows: the picture of a ">>IMG>" message and a sender's
 * profile image in profile_img.
 */
public class ImagePathResolver {
    private static final String IMAGE_TAG = ">>IMG>";

    /**
     * The picture file of an image message (its caption after ">>TEXT>>" left out); a bare file name
     * lies in the app's Pictures folder. Null for a text message or a picture no longer on disk.
     */
    public static String resolve(Context context, String message) {
        if (message == null || !message.startsWith(IMAGE_TAG)) {
            return null;
        }
        File file = new File(message.substring(IMAGE_TAG.length()).split(">>TEXT>>")[0]);
        if (!file.isAbsolute()) {
            file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.getPath());
        }
        return file.isFile() ? file.getPath() : null;
    }

    /** The image_path stored for the sender in profile_img, or null. */
    public static String getProfileImagePath(Context context, String senderName) {
        try (Cursor cursor = MessageDBHelper.getInstance(context).getReadableDatabase().query(
                MessageDBHelper.TABLE_NAME_IMAGE, new String[]{"image_path"}, "user_name = ?",
                new String[]{senderName}, null, null, null, "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
