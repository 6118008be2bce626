/*
 * Wraps the User Messaging Platform consent information in a process-wide singleton so that
 * callers share one ConsentInformation. requestConsentInfoUpdate refreshes the status and, on
 * success, loads and shows the consent form when the platform requires it, reporting the outcome
 * through a single listener. canRequestAds reads the current permission.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {

    /**
     * Created by the first getInstance call using that call's context; contexts passed in later
     * calls are ignored.
     */
    private static ConsentManager instance;
    private final ConsentInformation consentInformation;

    private ConsentManager(Context context) {
        // Get the consent information for this context.
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    private static void showConsentFormIfRequired(Activity activity, ConsentUpdateListener listener) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener::onConsentInfoUpdated);
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    public void requestConsentInfoUpdate(Activity activity,
                                         ConsentUpdateListener callback) {
        // Build the consent request parameters.
        ConsentRequestParameters params
                = new ConsentRequestParameters
                .Builder()
                .build();
        // On success the form step runs and its result, null or an error, reaches the callback. On
        // failure the update error goes straight to the callback, so each path ends in one
        // callback call.
        consentInformation.requestConsentInfoUpdate(activity, params, () -> showConsentFormIfRequired(activity, callback), callback::onConsentInfoUpdated);


    }

    public interface ConsentUpdateListener {
        void onConsentInfoUpdated(FormError updateError);
    }
}
