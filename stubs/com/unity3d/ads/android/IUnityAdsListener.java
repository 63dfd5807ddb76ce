// Stand-in for the Unity Ads 1 SDK's listener, which no registry serves: the callbacks UnityAd overrides.
package com.unity3d.ads.android;

public interface IUnityAdsListener {
    void onHide();

    void onShow();

    void onVideoStarted();

    void onVideoCompleted(String rewardItemKey, boolean skipped);

    void onFetchCompleted();

    void onFetchFailed();
}
