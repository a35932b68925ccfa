/*
 * Stand-in for Audience Network (an ad service with no served version that has these classes):
 * an interstitial, shown in InterstitialAdActivity. Showing it registers the ad's receiver for
 * the activity's end, with the ad's unique id and its controller.
 */
package com.facebook.ads;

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

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.controller = new DisplayAdController(placementId);
    }

    public boolean show() {
        String uniqueId = UUID.randomUUID().toString();
        LocalBroadcastManager.getInstance(context).registerReceiver(new InterstitialAdReceiver(uniqueId, controller),
                new IntentFilter(ACTION_DISMISSED + uniqueId));
        context.startActivity(new Intent(context, InterstitialAdActivity.class)
                .putExtra(InterstitialAdActivity.EXTRA_ID, uniqueId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
