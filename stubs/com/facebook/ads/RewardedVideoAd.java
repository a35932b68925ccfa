/*
 * Stand-in for Audience Network (an ad service with no served version that has these classes):
 * a rewarded video, shown in RewardedVideoAdActivity as an interstitial is shown in its own.
 */
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends InterstitialAd {
    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId, RewardedVideoAdActivity.class, RewardedVideoAdActivity.EXTRA_ID);
    }
}
