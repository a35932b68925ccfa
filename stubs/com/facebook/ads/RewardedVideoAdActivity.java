/*
 * Stand-in for Audience Network (an ad service with no served version that has these classes):
 * the activity that shows a rewarded video.
 */
package com.facebook.ads;

import android.app.Activity;

public class RewardedVideoAdActivity extends Activity {
}
