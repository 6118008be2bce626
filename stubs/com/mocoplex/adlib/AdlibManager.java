/*
 * Stand-in for the adlib ad mediation SDK (com.mocoplex.adlib), which no registry serves: it has
 * the members MakeGroupActivity calls and loads no ad.
 */
package com.mocoplex.adlib;

import android.content.Context;
import android.os.Handler;

public class AdlibManager {
    public void onCreate(Context context) {
    }

    public void onResume(Context context) {
    }

    public void onPause(Context context) {
    }

    public void onDestroy(Context context) {
    }

    public void setAdlibKey(String key) {
    }

    public void setAdsContainer(int resId) {
    }

    public void bindAdsContainer(AdlibAdViewContainer container) {
    }

    public void destroyAdsContainer() {
    }

    public void loadFullInterstitialAd(Context context) {
    }

    public void loadFullInterstitialAd(Context context, Handler handler) {
    }

    public void requestInterstitial() {
    }

    public void showInterstitial() {
    }

    public void showInterstitial(Handler handler) {
    }
}
