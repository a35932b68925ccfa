/*
 * Installs a host delegate, starts Chartboost and drives its show, click, close and reward calls.
 * The host delegate must still hear its callbacks, while each callback also becomes an ad event
 * carrying Chartboost's location, app id and details from the ad response. The second test sets no
 * delegate and checks that the SDK installs one after a wait.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Chartboost delegate is wrapped, and its callbacks become ad events with Chartboost's
 * data.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartboostTest extends SdkTestSupport {
    /**
     * From this response the events take the advertised app id from to, the package from the id
     * parameter of the store link, and the creative id from the JSON held as a string in creative.
     */
    private static final String AD_RESPONSE = "{\"status\":200,\"to\":\"advertised-app\","
            + "\"link\":\"https://play.google.com/store/apps/details?id=com.example.advertised\","
            + "\"creative\":\"{\\\"creative_id\\\":\\\"creative-7\\\"}\"}";

    @Test
    public void delegateCallbacksBecomeAdEvents() throws Exception {
        startSdk(false);
        final List<String> hostCalls = new ArrayList<String>();
        Chartboost.setDelegate(new ChartboostDelegate() {
            @Override
            public void didDisplayInterstitial(String location) {
                hostCalls.add("display " + location);
            }

            @Override
            public void didCompleteRewardedVideo(String location, int reward) {
                hostCalls.add("reward " + reward);
            }
        });
        Chartboost.startWithAppId(host.get(), "app-1", "signature");
        idleFor(1000);

        Chartboost.showInterstitial("Home", AD_RESPONSE);
        // Click and close take no location, yet their events carry Home, the location of the
        // display before them.
        Chartboost.clickInterstitial();
        Chartboost.closeInterstitial();
        Chartboost.completeRewardedVideo("Level", 25);
        idle();

        // Only the callbacks the host overrode reach it; the four calls give four events:
        // ad_displayed, ad_clicked, ad_closed and video_completed.
        assertEquals("[display Home, reward 25]", hostCalls.toString());
        for (String name : new String[]{"ad_displayed", "ad_clicked", "ad_closed"}) {
            JSONObject event = received(4, name).get(0);
            JSONObject data = event.getJSONObject("data");
            assertEquals("chartboost", event.getString("integration"));
            assertEquals("Home", data.getString("cbLocation"));
            assertEquals("app-1", data.getString("cbAppId"));
            assertEquals("advertised-app", data.getString("cbAdvertisedAppId"));
            assertEquals("com.example.advertised", data.getString(LocalEventConsts.EVENT_KEY_AD_PACKAGE));
            assertEquals("creative-7", data.getString("cbCreativeId"));
        }
        JSONObject completed = received(4, "video_completed").get(0).getJSONObject("data");
        assertEquals(25, completed.getInt("reward"));
        assertEquals("Level", completed.getString("cbLocation"));
    }

    @Test
    public void withoutADelegateTheHookIsForced() throws Exception {
        startSdk(false);
        Chartboost.startWithAppId(host.get(), "app-1", "signature");
        // Seven seconds of looper time pass the wait after which the SDK sets a delegate when the
        // host has set none.
        idleFor(7000);
        assertNotNull(Chartboost.getDelegate());
        Chartboost.showRewardedVideo("Level");
        idle();
        assertEquals(Advertising.AdType.REWARDED_VIDEO.getValue(),
                received(1, "ad_displayed").get(0).getJSONObject("data").getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
    }
}
