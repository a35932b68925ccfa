/*
 * Stand-in for Audience Network (an ad service with no served version that has these classes):
 * the activity that shows a rewarded video.
 */
package com.facebook.ads;

public class RewardedVideoAdActivity extends FullScreenAdActivity {
    public static final String EXTRA_ID = "facebookRewardedVideoAdapterID";

    public RewardedVideoAdActivity() {
        super(EXTRA_ID);
    }
}
