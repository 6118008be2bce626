package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Sender avatars by sender name, shared by the floating bubble and its panel list. The least
 * recently used go first once they fill an eighth of the memory the app may use.
 */
public class BitmapCache {
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
