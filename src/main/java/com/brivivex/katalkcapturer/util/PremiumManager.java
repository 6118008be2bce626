/*
 * Builds a BillingClient with this object as its purchase listener. startPurchase connects,
 * queries the details of the PREMIUM in-app product and launches Play's purchase flow, while
 * onPurchasesUpdated sets the PREMIUM preference and acknowledges new purchases. A failed setup or
 * query shows a long toast instead. release ends the connection.
 */
package com.brivivex.katalkcapturer.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.brivivex.katalkcapturer.R;

import java.util.Collections;
import java.util.List;

/**
 * Sells the one-time "premium" product through Google Play billing. The "premium" preference is
 * turned on only when Play reports that product purchased; without Play billing it stays off.
 */
public class PremiumManager implements PurchasesUpdatedListener {
    private final Context context;
    private final BillingClient billingClient;

    public PremiumManager(Context context) {
        this.context = context;
        // The billing library requires enablePendingPurchases before build; pending purchases then
        // reach onPurchasesUpdated in a state other than PURCHASED and are skipped there.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Connects to Play and opens its purchase screen for the product; the purchase is reported to
     * onPurchasesUpdated.
     */
    public void startPurchase() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    showUnavailable();
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(KatalkMoleSettings.PREMIUM))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                billingClient.querySkuDetailsAsync(params, (detailsResult, details) -> {
                    // The purchase screen needs an Activity, so a plain Context, a failed query or
                    // an empty result all end in the unavailable toast.
                    if (detailsResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && details != null && !details.isEmpty() && context instanceof Activity) {
                        billingClient.launchBillingFlow((Activity) context,
                                BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
                    } else {
                        showUnavailable();
                    }
                });
            }

            // A dropped connection is not retried here; the next startPurchase call connects
            // again.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * show simply calls startPurchase.
     */
    public void show() {
        startPurchase();
    }

    public void release() {
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cancelled or failed results and a null list change nothing.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Only completed purchases that include the premium product turn the preference on;
            // the flag is set before acknowledging and whatever the acknowledgement's result.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && purchase.getSkus().contains(KatalkMoleSettings.PREMIUM)) {
                KatalkMoleSettings.setEnable(context, KatalkMoleSettings.PREMIUM, true);
                // Play refunds purchases that are not acknowledged in time, so each new one is
                // acknowledged; the result callback does nothing.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), ackResult -> {
                    });
                }
            }
        }
    }

    private void showUnavailable() {
        Toast.makeText(context, context.getString(R.string.premium_unavailable), Toast.LENGTH_LONG).show();
    }
}
