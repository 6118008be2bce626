package app.notification;

import android.app.Activity;
import android.content.Intent;

import com.brivivex.katalkcapturer.activity.KatalkPasswordActivity;

/**
 * Guards a screen with the lock screen: it shows when the app opens and whenever a guarded screen
 * comes back after the user left the app, but not when the user moves between guarded screens.
 */
public class AppLockManager {
    private static int sGuardedScreens;
    /** The guarded screen paused last, while no other guarded screen has resumed since. */
    private static AppLockManager sLeaving;
    private static boolean sUnlocking;

    private final Activity activity;

    public AppLockManager(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        if (sGuardedScreens++ == 0) {
            sLeaving = this;
        }
    }

    public void pause() {
        if (!sUnlocking && !activity.isChangingConfigurations()) {
            sLeaving = this;
        }
    }

    public void resume(Activity activity) {
        boolean cameBack = sLeaving == this;
        sLeaving = null;
        if (sUnlocking) {
            sUnlocking = false;
        } else if (cameBack) {
            sUnlocking = true;
            activity.startActivity(new Intent(activity, KatalkPasswordActivity.class));
        }
    }

    public void release() {
        sGuardedScreens--;
        if (sLeaving == this) {
            sLeaving = null;
        }
    }
}
