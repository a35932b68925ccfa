package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 9: Audience Network's interstitial activities and banner views are found, their WebViews'
 * clicks caught, and display, click and close become ad events with the placement id.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookAdsTest extends SdkTestSupport {

    /** What the WebView does when the user follows a link in the ad. */
    private static void click(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
    }

    @Test
    public void interstitialGivesDisplayClickAndClose() throws Exception {
        startSdk(false);
        new InterstitialAd(host.get(), "1234_5678").show();
        Intent started = shadowOf(host.get().getApplication()).getNextStartedActivity();
        ActivityController<InterstitialAdActivity> ad = Robolectric.buildActivity(InterstitialAdActivity.class, started).setup();
        idle();
        click((WebView) ((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0),
                "market://details?id=com.example.game");
        ad.pause().stop().destroy();
        idle();

        List<JSONObject> received = received(3);
        assertEquals(3, received.size());
        for (JSONObject event : received) {
            assertEquals("facebook", event.getString("integration"));
            assertEquals("1234_5678", event.getJSONObject("data").getString("placementId"));
        }
        JSONObject click = received(3, "ad_clicked").get(0).getJSONObject("data");
        assertEquals("market://details?id=com.example.game", click.getString(LocalEventConsts.EVENT_KEY_CLICK_URL));
        assertEquals("com.example.game", click.getString(LocalEventConsts.EVENT_KEY_AD_PACKAGE));
        assertEquals(1, received(3, "ad_closed").size());
    }

    @Test
    public void bannerGivesDisplayOnceAndClick() throws Exception {
        startSdk(false);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
        AdView banner = new AdView(screen.get(), "111_222");
        banner.loadAd();
        screen.get().setContentView(banner);
        screen.start().resume().visible();
        idle();
        banner.requestLayout();
        idle();
        WebView webView = (WebView) banner.getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertTrue("script injected", shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        click(webView, "https://ads.example.com/landing");

        List<JSONObject> received = received(2);
        assertEquals(1, received(2, "ad_displayed").size());
        JSONObject click = received(2, "ad_clicked").get(0).getJSONObject("data");
        assertEquals("111_222", click.getString("placementId"));
        assertEquals(Advertising.AdType.BANNER.getValue(), click.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
        assertEquals("111_222", received(2, "ad_displayed").get(0).getJSONObject("data").getString("placementId"));
        assertEquals(2, received.size());
    }
}
