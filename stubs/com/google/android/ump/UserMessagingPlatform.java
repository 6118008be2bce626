/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform), not
 * the real SDK, which no registry here serves. With no consent server to ask, it answers that no
 * consent is required (as outside the regions that need one) and shows no form; answers reach the
 * listeners on the main thread, as the SDK's do.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    /** Shows the form only while consent is required and not yet obtained, which never happens here. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
