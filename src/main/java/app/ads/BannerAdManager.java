/*
 * Shows an adaptive anchored banner ad in a container supplied by the caller, once the consent
 * platform allows ad requests. initialize() gets the shared ConsentManager, starts a consent
 * update and shows a banner at once if ads may already be requested. When the update finishes,
 * onConsentUpdated stores a cookie-consent flag and shows the banner again if permitted. Each show
 * replaces the previous AdView, and the host forwards pause, resume and destroy to whichever
 * AdView is current.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class BannerAdManager {


    /**
     * Replaced on each showBannerAd call; null before the first call and after destroy().
     */
    private AdView adView;
    private ConsentManager consentManager;
    private final String adUnitId;

    public BannerAdManager(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The SDK picks the height for the current orientation from the width in dp that getAdWidth
     * returns.
     */
    private AdSize getAdSize(Activity activity) {
        int adWidth = getAdWidth(activity);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Every call destroys the previous AdView and creates a new one. removeAllViews ensures only
     * the newest one sits in the container.
     */
    private void showBannerAd(Activity activity, ViewGroup adContainer) {
        // Releases any earlier AdView first, so a banner shown both from initialize() and from the
        // consent callback leaves only one live view.
        destroy();
        adContainer.setVisibility(View.VISIBLE);
        // Set the adaptive ad size on the ad view.
        adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        AdSize adSize = getAdSize(activity);
        adView.setAdSize(adSize);

        adContainer.removeAllViews();
        adContainer.addView(adView);

        loadAd();
    }

    /**
     * A consent error is only logged, and the flow continues with whatever status the platform now
     * reports.
     */
    private void onConsentUpdated(Activity activity, ViewGroup adContainer, FormError consentError) {
        if (consentError != null) {
            FirebaseCrashlytics.getInstance().log(consentError.getMessage());
        }
        // denyAds is true only when the status is REQUIRED. Any other status is stored as consent
        // granted.
        boolean denyAds = UserMessagingPlatform.getConsentInformation(activity).getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
        // Example: status REQUIRED gives denyAds true and stores 0, while NOT_REQUIRED, OBTAINED
        // or UNKNOWN store 1.
        saveCookieConsent(activity, denyAds);
        if (consentManager.canRequestAds()) showBannerAd(activity, adContainer);
    }

    /**
     * Does nothing before a view exists. Each failure is sent to Crashlytics as a non-fatal
     * IllegalStateException that carries the error's text.
     */
    private void loadAd() {
        if (adView == null) return;
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(loadAdError.toString()));

                ResponseInfo responseInfo = loadAdError.getResponseInfo();
                if (responseInfo != null) {
                    for (AdapterResponseInfo adapterResponseInfo : responseInfo.getAdapterResponses()) {
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Writes to the default shared preferences asynchronously through apply(). isLimited true
     * stores 0 and false stores 1.
     */
    private void saveCookieConsent(Context context, boolean isLimited) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("gad_has_consent_for_cookies", isLimited ? 0 : 1);
        editor.apply();
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    /**
     * On API 30 and above this uses the current window bounds, which follow multi-window sizes;
     * below that it uses the display width. Example: 1080 px at density 2.75 gives 392.7, which
     * the cast truncates to 392 dp.
     */
    public int getAdWidth(Activity activity) {
        Resources resources = activity.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;

        int adWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+: use the bounds of the current window
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect windowBounds = metrics.getBounds();
            adWidth = windowBounds.width();
        } else {
            adWidth = screenWidth;
        }

        // Convert pixels to dp
        return (int) (adWidth / displayMetrics.density);
    }

    /**
     * The immediate check covers consent the platform already reports as sufficient before the
     * update completes; the callback covers a status that changes after the update or the form.
     */
    public void initialize(Activity activity, ViewGroup adContainer) {
        // Set up the consent manager.
        consentManager = ConsentManager.getInstance(activity.getApplicationContext());
        consentManager.requestConsentInfoUpdate(activity, error -> onConsentUpdated(activity, adContainer, error));
        if (consentManager.canRequestAds()) showBannerAd(activity, adContainer);
    }

    public void pause() {
        if (adView != null) adView.pause();
    }

    public void resume() {
        if (adView != null) adView.resume();
    }


}
