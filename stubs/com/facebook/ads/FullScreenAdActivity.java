/*
 * Stand-in for Audience Network (an ad service with no served version that has these classes):
 * what the activities of an interstitial and of a rewarded video share. Each shows its ad's page
 * in a WebView and tells its ad when it is gone.
 */
package com.facebook.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

abstract class FullScreenAdActivity extends Activity {
    private final String extraId;

    FullScreenAdActivity(String extraId) {
        this.extraId = extraId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.loadData("<a href=\"https://ads.invalid/click\">ad</a>", "text/html", "UTF-8");
        setContentView(webView);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(InterstitialAd.ACTION_DISMISSED + getIntent().getStringExtra(extraId)));
        super.onDestroy();
    }
}
