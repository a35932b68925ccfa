/*
 * Stand-in for the Chartboost SDK (an ad service that no registry serves): the activity that
 * shows its ads.
 */
package com.chartboost.sdk;

import android.app.Activity;

public class CBImpressionActivity extends Activity {
}
