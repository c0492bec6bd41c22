// Stand-in for the Google Mobile Ads SDK's InterstitialAd, which no registry here serves: it loads
// at once, and show() logs the ad and reports it closed. Only the members that GAdv calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        Log.i("Ads", "interstitial " + adUnitId + " shown");
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
