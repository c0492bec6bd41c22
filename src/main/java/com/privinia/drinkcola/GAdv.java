package com.privinia.drinkcola;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/** An interstitial ad through the Google Mobile Ads SDK: loaded when made, and again after each one closes. */
public class GAdv {

    // Google's sample interstitial unit; the publisher's own unit goes here.
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    private InterstitialAd interstitialAd;

    public GAdv(Activity activity) {
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(AD_UNIT_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /** Shows the interstitial if one is loaded. The app has one kind of ad, number 0. */
    public void showAD(int ad) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
