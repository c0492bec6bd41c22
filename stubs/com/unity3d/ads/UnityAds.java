// Stand-in for the Unity Ads SDK, which no registry here serves: show() logs the video and reports
// it watched to the end. Only the members that UnityAd calls.
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public final class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    private static IUnityAdsListener listener;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        UnityAds.listener = listener;
    }

    public static void show(Activity activity, String placementId) {
        Log.i("Ads", "video " + placementId + " shown");
        listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
    }
}
