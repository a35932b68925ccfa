/*
 * Stand-in for Audience Network (an ad service with no served version that has these classes):
 * a banner, which shows its ad in a WebView.
 */
package com.facebook.ads;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
    private final String placementId;

    public AdView(Context context, String placementId) {
        super(context);
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void loadAd() {
        WebView webView = new WebView(getContext());
        webView.loadData("<a href=\"https://ads.invalid/click\">ad</a>", "text/html", "UTF-8");
        addView(webView);
    }
}
