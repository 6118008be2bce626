/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), not the real SDK.
 * The real one needs the project's Firebase configuration (google_app_id, API key, project id),
 * which this project doesn't hold, so FirebaseApp can't initialise here. This one writes what the
 * app reports to the Android log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded exception", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
