/*
 * Posts ad events on the local bus as an ad integration would, and checks the reports the back end
 * receives and the calls the host's AdListener gets. Each post is followed by idle, so events are
 * handled one after another. Later events depend on what earlier ones left behind: a repeated
 * full-screen display is dropped until its close, clicks are counted, and safe mode adds a display
 * that was never seen.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.traceback.events.EventReporter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Local ad events become reports at the back end, and the AdListener hears of them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdEventsTest extends SdkTestSupport {

    /**
     * Builds the data an integration sends: ad type code, integration name, integration version iv
     * and an ad hash; each test reuses one hash for one ad's display, click and close, and the
     * hash does not appear in the report's data.
     */
    private static JSONObject ad(Advertising.AdType type, String hash) throws Exception {
        return new JSONObject().put(LocalEventConsts.EVENT_KEY_AD_TYPE, type.getValue())
                .put(LocalEventConsts.EVENT_KEY_INTEGRATION, "host").put(LocalEventConsts.EVENT_KEY_IV, "2.0")
                .put(LocalEventConsts.EVENT_KEY_AD_HASH, hash);
    }

    private static void post(String event, JSONObject data) {
        LocalEventManager.post(event, data);
        idle();
    }

    @Test
    public void displayAndCloseAreReportedAndHeard() throws Exception {
        startSdk(false);
        final List<String> heard = new ArrayList<String>();
        EventReporter.getInstance().setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String integration, Advertising.AdType adType) {
                heard.add("displayed " + integration + " " + adType);
            }

            @Override
            public void adClosed(String integration, Advertising.AdType adType) {
                heard.add("closed " + integration + " " + adType);
            }
        });

        post(LocalEventConsts.EVENT_AD_DISPLAYED, ad(Advertising.AdType.INTERSTITIAL, "a"));
        post(LocalEventConsts.EVENT_AD_CLOSED, ad(Advertising.AdType.INTERSTITIAL, "a"));

        // integration and iv are lifted to the top of the report, while data gains lastTouch and
        // size; the close's data also gains the displayed time.
        JSONObject displayed = received(2, "ad_displayed").get(0);
        assertEquals("host", displayed.getString("integration"));
        assertEquals("2.0", displayed.getString("iv"));
        JSONObject data = displayed.getJSONObject("data");
        assertFalse(data.has(LocalEventConsts.EVENT_KEY_AD_HASH));
        assertTrue(data.has("lastTouch") && data.has("size"));
        JSONObject closed = received(2, "ad_closed").get(0).getJSONObject("data");
        assertTrue(closed.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED));
        // The listener hears both in order, with the integration name and the AdType decoded from
        // the type code.
        assertEquals("[displayed host INTERSTITIAL, closed host INTERSTITIAL]", heard.toString());
    }

    @Test
    public void fullscreenDisplayIsReportedOnceUntilClosedButBannersEachTime() throws Exception {
        startSdk(false);
        // Trace: the second interstitial display of hash a is dropped while the first is open,
        // both banner displays go out, the close goes out, and the display after the close goes
        // out again, so 1 + 2 + 1 = 4 ad_displayed and 5 reports in all.
        post(LocalEventConsts.EVENT_AD_DISPLAYED, ad(Advertising.AdType.INTERSTITIAL, "a"));
        post(LocalEventConsts.EVENT_AD_DISPLAYED, ad(Advertising.AdType.INTERSTITIAL, "a"));
        post(LocalEventConsts.EVENT_AD_DISPLAYED, ad(Advertising.AdType.BANNER, "b"));
        post(LocalEventConsts.EVENT_AD_DISPLAYED, ad(Advertising.AdType.BANNER, "b"));
        post(LocalEventConsts.EVENT_AD_CLOSED, ad(Advertising.AdType.INTERSTITIAL, "a"));
        post(LocalEventConsts.EVENT_AD_DISPLAYED, ad(Advertising.AdType.INTERSTITIAL, "a"));

        assertEquals(4, received(6, "ad_displayed").size());
        // The sleep gives any further report time to arrive before the total of five is checked.
        Thread.sleep(300);
        assertEquals(5, backend.awaitEvents(5, 0).size());
    }

    @Test
    public void repeatedClicksCarryTheirCount() throws Exception {
        startSdk(false);
        // The first click's data has no clickNum (optInt gives 0) and the second's has 2, so the
        // sum over the two ad_clicked reports, among three events, is 2.
        post(LocalEventConsts.EVENT_AD_DISPLAYED, ad(Advertising.AdType.INTERSTITIAL, "a"));
        post(LocalEventConsts.EVENT_AD_CLICKED, ad(Advertising.AdType.INTERSTITIAL, "a"));
        post(LocalEventConsts.EVENT_AD_CLICKED, ad(Advertising.AdType.INTERSTITIAL, "a"));

        List<JSONObject> clicks = received(3, "ad_clicked");
        assertEquals(2, clicks.size());
        int counted = 0;
        for (JSONObject click : clicks) {
            counted += click.getJSONObject("data").optInt("clickNum");
        }
        assertEquals("only the second click carries its count", 2, counted);
    }

    @Test
    public void safeModeReportsAMissedFullscreenDisplay() throws Exception {
        startSdk(false);
        // Safe mode adds a display for a full-screen click or close with none seen: interstitial
        // click a gives display and click, banner click b gives only the click, rewarded video
        // close c and interstitial close d each give display and close, so 3 ad_displayed, 2
        // ad_clicked and 2 ad_closed, 7 in all.
        post(LocalEventConsts.EVENT_AD_CLICKED, ad(Advertising.AdType.INTERSTITIAL, "a")
                .put(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE, true));
        post(LocalEventConsts.EVENT_AD_CLICKED, ad(Advertising.AdType.BANNER, "b")
                .put(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE, true));
        post(LocalEventConsts.EVENT_AD_CLOSED, ad(Advertising.AdType.REWARDED_VIDEO, "c")
                .put(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE, true));
        post(LocalEventConsts.EVENT_AD_CLOSED, ad(Advertising.AdType.INTERSTITIAL, "d")
                .put(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE, true)
                .put(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis() + 5000));

        assertEquals("each close without a seen display gets one", 3, received(7, "ad_displayed").size());
        assertEquals(2, received(7, "ad_clicked").size());
        // The added display does not carry the safe-mode flag.
        assertFalse(received(7, "ad_displayed").get(0).getJSONObject("data").has(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE));
    }
}
