/*
 * Shows Audience Network interstitial, rewarded video and banner ads in Robolectric and plays the
 * user's part by hand. The started ad activity is built from its intent, a link is followed
 * through the WebView's client, and the activity is destroyed to close the ad. The reports must
 * carry the facebook integration, the placement id and the ad type. A click on a market link must
 * also name the package it points to.
 */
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
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Audience Network's interstitial and rewarded video activities and banner views are
 * found, their WebViews' clicks caught, and display, click and close become ad events with the
 * placement id.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookAdsTest extends SdkTestSupport {

    /** What the WebView does when the user follows a link in the ad. */
    private static void click(WebView webView, String url) {
        // Calls the WebView client's shouldOverrideUrlLoading directly, which is where a followed
        // link is seen.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
    }

    /** Shows a full-screen ad's started activity, clicks its store link and closes it. */
    private void showClickAndClose(Class<? extends Activity> activityClass, String storeLink) {
        // show() only starts the activity; Robolectric records the intent, and building the
        // activity from it is what brings the ad up.
        Intent started = shadowOf(host.get().getApplication()).getNextStartedActivity();
        ActivityController<? extends Activity> ad = Robolectric.buildActivity(activityClass, started).setup();
        idle();
        // The ad's WebView is the first child of the content view.
        click((WebView) ((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0), storeLink);
        // Destroying the activity is what counts as the close.
        ad.pause().stop().destroy();
        idle();
    }

    @Test
    public void interstitialAndRewardedVideoGiveDisplayClickAndClose() throws Exception {
        startSdk(false);
        new InterstitialAd(host.get(), "1234_5678").show();
        showClickAndClose(InterstitialAdActivity.class, "market://details?id=com.example.game");
        new RewardedVideoAd(host.get(), "77_8").show();
        showClickAndClose(RewardedVideoAdActivity.class, "market://details?id=net.sample.golf");

        // Each ad gives display, click and close, so the first three reports belong to the
        // interstitial and the last three to the rewarded video.
        List<JSONObject> received = received(6);
        assertEquals(6, received.size());
        for (int i = 0; i < received.size(); i++) {
            JSONObject event = received.get(i);
            boolean video = i >= 3;
            assertEquals("facebook", event.getString("integration"));
            assertEquals(video ? "77_8" : "1234_5678", event.getJSONObject("data").getString("placementId"));
            assertEquals((video ? Advertising.AdType.REWARDED_VIDEO : Advertising.AdType.INTERSTITIAL).getValue(),
                    event.getJSONObject("data").getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
        }
        List<JSONObject> clicks = received(6, "ad_clicked");
        JSONObject click = clicks.get(0).getJSONObject("data");
        // The package is the id parameter of the market link.
        assertEquals("market://details?id=com.example.game", click.getString(LocalEventConsts.EVENT_KEY_CLICK_URL));
        assertEquals("com.example.game", click.getString(LocalEventConsts.EVENT_KEY_AD_PACKAGE));
        assertEquals("net.sample.golf", clicks.get(1).getJSONObject("data").getString(LocalEventConsts.EVENT_KEY_AD_PACKAGE));
        assertEquals(2, received(6, "ad_displayed").size());
        assertEquals(2, received(6, "ad_closed").size());
    }

    @Test
    public void bannerGivesDisplayOnceAndClick() throws Exception {
        startSdk(false);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
        AdView banner = new AdView(screen.get(), "111_222");
        banner.loadAd();
        screen.get().setContentView(banner);
        // The banner counts as displayed only once its activity is visible and laid out; the extra
        // layout pass must not report a second display.
        screen.start().resume().visible();
        idle();
        banner.requestLayout();
        idle();
        WebView webView = (WebView) banner.getChildAt(0);
        // Finishing the page makes the SDK inject its script, seen as a javascript: URL loaded
        // into the WebView.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertTrue("script injected", shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        // A link that is not a store link still counts as a click, so the two reports are one
        // display and one click, each with the placement id.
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
