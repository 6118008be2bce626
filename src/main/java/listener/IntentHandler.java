package listener;

import android.content.Intent;

/**
 * Implemented by the activity hosting SettingsFragment, which opens the screens its preferences
 * name through it.
 */
public interface IntentHandler {
    void openIntent(Intent intent);
}
