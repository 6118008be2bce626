/*
 * Shows a medium-rectangle ad inside a bottom-sheet dialog built from an inflated layout that has
 * close and cancel buttons. The constructor creates the ad view, starts its first load and
 * inflates the layout. show() then checks the activity, requests the ad again when no load has
 * succeeded, and shows a dialog that is created once and reused. The host forwards pause, resume
 * and destroy, and because the context is held weakly, each use checks it for null.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.binding.AdDialogBinding;

import java.lang.ref.WeakReference;

public class AdDialogController {
    /**
     * Held weakly so the controller does not keep the context reachable; once it is collected or
     * cleared, get() returns null and the methods that need it return early.
     */
    private final WeakReference<Context> contextRef;
    private AdView adView;
    private BottomSheetDialog dialog;
    /**
     * Set only by the ad listener, true after a successful load and false after a failure;
     * prepareAndShow reads it to decide whether to request again.
     */
    private boolean adLoaded = false;
    private AdDialogBinding binding; // View Binding instance

    public AdDialogController(Context context) {
        this.contextRef = new WeakReference<>(context);
        initAdView();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void finishActivity() {
        Context context = contextRef.get();
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Returns null when the context is gone. The show listener runs on every show, so the sheet is
     * expanded each time and not only the first time.
     */
    private BottomSheetDialog createDialog(View contentView) {
        Context context = contextRef.get();
        if (context == null) return null;

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(contentView);

        // Expand behavior
        bottomSheetDialog.setOnShowListener(AdDialogController::expandBottomSheet);
        return bottomSheetDialog;
    }

    /**
     * When the context is gone, nothing is built and adView and binding keep their previous
     * values. The ad view is attached to the layout's container here, so the dialog built later
     * from the binding root already contains it.
     */
    private void initAdView() {
        Context context = contextRef.get();
        if (context == null) return;

        adView = new AdView(context);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adLoaded = false;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adLoaded = true;
            }
        });
        // The request starts as soon as the view exists and before any dialog is shown, so the ad
        // can be ready by the time show() is called.
        loadAd();

        binding = AdDialogBinding.inflate(LayoutInflater.from(context));

        binding.closeButton.setOnClickListener(this::onCloseClicked);
        binding.cancelButton.setOnClickListener(this::onCancelClicked);
        // Dynamically add the adView
        binding.adContainer.addView(adView);
    }

    /**
     * Looks up the Material frame that hosts the sheet content and does nothing if the layout has
     * none. Forcing STATE_EXPANDED and a full-size window keeps the sheet from opening collapsed
     * at its peek height.
     */
    private static void expandBottomSheet(DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet == null) return;

        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Close ends the whole host activity, while cancel only hides the dialog and leaves the
     * activity running.
     */
    private void onCloseClicked(View view) {
        finishActivity();
    }

    private void onCancelClicked(View view) {
        dismissDialog();
    }

    private void loadAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * After destroy() has cleared adView, this rebuilds it. A new load is requested only when the
     * listener has not reported a success.
     */
    private void prepareAndShow() {
        // Create the ad view if needed and request an ad when none is loaded yet
        if (adView == null) initAdView();
        if (!adLoaded) loadAd();

        showDialog();
    }

    private void showDialog() {
        Context context = contextRef.get();
        if (context == null) return;
        // Created once and reused on later calls, so the binding root keeps its views and ad
        // between shows.
        if (dialog == null) dialog = createDialog(binding.getRoot());

        // Show dialog safely
        try {
            dialog.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Releases the ad, drops the binding, dismisses the dialog and clears the weak reference.
     * After this, show() returns at its first check, because get() yields null, which is not an
     * Activity.
     */
    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (binding != null) {
            binding = null;
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        contextRef.clear();
    }

    /**
     * Dismisses a visible dialog as well as pausing the ad. resume() only resumes the ad, so the
     * dialog stays hidden until show() is called again.
     */
    public void pause() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (adView != null) adView.pause();
    }

    public void resume() {
        if (adView != null) adView.resume();
    }

    /**
     * Does nothing unless the context is an Activity that is neither finishing nor destroyed,
     * because a dialog needs a live window to attach to.
     */
    public void show() {
        Context context = contextRef.get();
        if (!(context instanceof Activity) || ((Activity) context).isFinishing() || ((Activity) context).isDestroyed())
            return;
        prepareAndShow();
    }
}
