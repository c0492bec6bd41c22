// Stand-in for the Unity Ads SDK's listener: only the callback that UnityAd uses.
package com.unity3d.ads;

public interface IUnityAdsListener {

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);
}
