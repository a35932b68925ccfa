/*
 * Stand-in for Audience Network (an ad service with no served version that has these classes):
 * the activity that shows an interstitial.
 */
package com.facebook.ads;

public class InterstitialAdActivity extends FullScreenAdActivity {
    public static final String EXTRA_ID = "adInterstitialUniqueId";

    public InterstitialAdActivity() {
        super(EXTRA_ID);
    }
}
