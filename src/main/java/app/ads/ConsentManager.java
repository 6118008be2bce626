package app.ads;

import android.app.Activity;
import android.content.Context;

import y5.c_2;
import y5.d_2;
import y5.e_2;

public class ConsentManager {

    /**
     * Only one instance exists per process, built from the context of the first call. Contexts
     * passed later are ignored.
     */
    private static ConsentManager instance;
    private final c_2 consentInformation;

    private ConsentManager(Context context) {
        // Get the consent information for this context.
        consentInformation = y5.f_2.a(context);
    }

    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    private static void showConsentFormIfRequired(Activity activity, ConsentUpdateListener listener) {
        y5.f_2.b(activity, listener::onConsentInfoUpdated);
    }

    public boolean canRequestAds() {
        return consentInformation.b();
    }

    public void requestConsentInfoUpdate(Activity activity,
                                         ConsentUpdateListener callback) {
        // Build the consent request parameters.
        d_2 params
                = new d_2
                .a_2()
                .a();
        // The callback is reached on both paths: after the success handler runs
        // showConsentFormIfRequired, or directly with the failure error.
        consentInformation.c(activity, params, () -> showConsentFormIfRequired(activity, callback), callback::onConsentInfoUpdated);


    }

    public interface ConsentUpdateListener {
        void onConsentInfoUpdated(e_2 updateError);
    }
}
