package com.privinia.drinkcola;

import android.app.Activity;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/** A rewarded video through the Unity Ads SDK; the callback hears only of a video watched to the end. */
public class UnityAd implements IUnityAdsListener {

    public interface UnityAdCallback {
        void onOpenLock();
    }

    // The publisher's Unity game ID goes here.
    private static final String GAME_ID = "0000000";
    private static final String PLACEMENT_ID = "rewardedVideo";

    private Activity activity;
    private UnityAdCallback callback;

    public UnityAd(Activity activity, boolean testMode) {
        this.activity = activity;
        UnityAds.initialize(activity, GAME_ID, this, testMode);
    }

    public void setCallback(UnityAdCallback callback) {
        this.callback = callback;
    }

    public void show() {
        UnityAds.show(activity, PLACEMENT_ID);
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
        if (result == UnityAds.FinishState.COMPLETED && callback != null) {
            callback.onOpenLock();
        }
    }
}
