/*
 * Wraps the Unity Ads SDK to offer a rewarded video that unlocks a helm. The constructor
 * initialises the SDK with the given Activity and registers this object as its listener. show()
 * asks the user in a dialog, then plays the rewarded zone if a video is ready or shows a toast if
 * not. onVideoCompleted records whether the video was skipped, and onHide uses that record to
 * decide whether to call the callback's onOpenLock.
 */
package com.mireza.planehelm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.Toast;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class UnityAd implements IUnityAdsListener {

    /**
     * Must be an Activity, because the constructor, onResume and the SDK calls cast it to one.
     */
    private Context context;
    private static String LOG_TAG;
    /**
     * Starts true so an ad that closes without reporting a completed video does not unlock
     * anything.
     */
    private boolean skipVideo = true;
    private UnityAdCallback callback = null;

    public UnityAd(Context ctx) {
        LOG_TAG = getClass().getSimpleName();
        context = ctx;
        UnityAds.init((Activity) context, "YOUR_UNITY_GAME_ID", this);
        UnityAds.setListener(this);
    }

    /**
     * Needed before a video can finish unskipped, since onHide calls the callback without a null
     * check.
     */
    public void setCallback(UnityAdCallback callback) {
        this.callback = callback;
    }

    public void setDebug(boolean debug) {
        UnityAds.setTestMode(debug);
    }

    @Override
    public void onHide() {
        if(!skipVideo) {
            callback.onOpenLock();
        }
        // A video's result counts for the close that follows it only.
        skipVideo = true;
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
        // Keeps only the last video's result; onHide reads it once, when the ad closes.
        if(skipped) {
            skipVideo = true;
        } else {
            skipVideo = false;
        }
    }

    @Override
    public void onFetchCompleted() {

    }

    @Override
    public void onFetchFailed() {

    }

    /**
     * The owning activity calls this from its own onResume so the SDK is bound to it again and
     * still reports to this listener.
     */
    public void onResume() {
        UnityAds.changeActivity((Activity) context);
        UnityAds.setListener(this);
    }

    /**
     * The dialog cannot be dismissed by touching outside it, so the user must pick OK or Cancel.
     */
    public void show() {
        String message = context.getString(R.string.video);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(
                context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When no video is ready, the user sees a toast and nothing is unlocked.
                        if(UnityAds.canShow()) {
                            UnityAds.setZone("rewardedVideoZone");
                            UnityAds.show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.notdownload), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        builder.setNegativeButton(
                context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();

        // getButton returns the buttons only after show(), so the styling comes after it and each
        // button is null-checked.
        Button cancel = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button ok = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        if(cancel != null) {
            cancel.setBackgroundColor(Color.parseColor("#ff796a"));
            cancel.setTextColor(Color.parseColor("#ffffff"));
            cancel.setTypeface(null, Typeface.BOLD);
            cancel.setTextSize(15);
        }
        if(ok != null) {
            ok.setBackgroundColor(Color.parseColor("#95dc72"));
            ok.setTextColor(Color.parseColor("#ffffff"));
            ok.setTypeface(null, Typeface.BOLD);
            ok.setTextSize(15);
        }
    }

    public interface UnityAdCallback {
        public void onOpenLock();
    }

}
