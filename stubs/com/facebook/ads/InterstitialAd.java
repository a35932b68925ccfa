/*
 * Stand-in for Audience Network (an ad service with no served version that has these classes):
 * an interstitial, shown in InterstitialAdActivity (a RewardedVideoAd in its own activity).
 * Showing it registers the ad's receiver for the activity's end, with the ad's unique id and its
 * controller.
 */
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.ads.internal.DisplayAdController;

import java.util.UUID;

public class InterstitialAd {
    static final String ACTION_DISMISSED = "com.facebook.ads.interstitial.dismissed:";

    private final Context context;
    private final DisplayAdController controller;
    private final Class<? extends Activity> activityClass;
    private final String extraId;

    public InterstitialAd(Context context, String placementId) {
        this(context, placementId, InterstitialAdActivity.class, InterstitialAdActivity.EXTRA_ID);
    }

    InterstitialAd(Context context, String placementId, Class<? extends Activity> activityClass, String extraId) {
        this.context = context;
        this.controller = new DisplayAdController(placementId);
        this.activityClass = activityClass;
        this.extraId = extraId;
    }

    public boolean show() {
        String uniqueId = UUID.randomUUID().toString();
        LocalBroadcastManager.getInstance(context).registerReceiver(new InterstitialAdReceiver(uniqueId, controller),
                new IntentFilter(ACTION_DISMISSED + uniqueId));
        context.startActivity(new Intent(context, activityClass)
                .putExtra(extraId, uniqueId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
