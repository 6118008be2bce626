package com.brivivex.katalkcapturer.favorite;

import java.util.HashSet;
import java.util.Set;

/**
 * The messages marked as favourites, by CapturedMessage.getKey(), for this process.
 */
public class FavoriteManager {
    private static final Set<String> sFavorites = new HashSet<>();

    /**
     * Unmarks the message. True: afterwards it is no favourite, whether or not it was one.
     */
    public static synchronized boolean remove(String key) {
        sFavorites.remove(key);
        return true;
    }
}
