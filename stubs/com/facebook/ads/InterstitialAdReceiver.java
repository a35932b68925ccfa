/*
 * Stand-in for Audience Network (an ad service with no served version that has these classes):
 * the receiver of one shown interstitial, which lets go once its activity is gone.
 */
package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.ads.internal.DisplayAdController;

final class InterstitialAdReceiver extends BroadcastReceiver {
    private final String uniqueId;
    private final DisplayAdController controller;

    InterstitialAdReceiver(String uniqueId, DisplayAdController controller) {
        this.uniqueId = uniqueId;
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
