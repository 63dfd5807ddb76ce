// Stand-in for the Unity Ads 1 SDK, which no registry serves; there is no ad service here.
// No video is ever ready on its own: only a test's own call to readyVideo makes one ready,
// and show() then plays it to the listener as the SDK reports a video.
package com.unity3d.ads.android;

import android.app.Activity;

public class UnityAds {

    private static Activity activity;
    private static IUnityAdsListener listener;
    private static String zone;
    /** Whether the ready video will be skipped; null while no video is ready. */
    private static Boolean readySkipped;

    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        UnityAds.activity = activity;
        UnityAds.listener = listener;
        readySkipped = null;
    }

    public static void changeActivity(Activity activity) {
        UnityAds.activity = activity;
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    /** No real ads are served here, so test mode changes nothing. */
    public static void setTestMode(boolean testMode) {
    }

    public static void setZone(String zone) {
        UnityAds.zone = zone;
    }

    public static boolean canShow() {
        return readySkipped != null && activity != null;
    }

    /** For tests only: makes one video ready, watched through or skipped when it is shown. */
    public static void readyVideo(boolean skipped) {
        readySkipped = skipped;
    }

    public static boolean show() {
        if (!canShow()) {
            return false;
        }
        final boolean skipped = readySkipped;
        readySkipped = null;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onShow();
                listener.onVideoStarted();
                listener.onVideoCompleted(zone, skipped);
                listener.onHide();
            }
        });
        return true;
    }
}
