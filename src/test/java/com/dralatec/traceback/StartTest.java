/*
 * Starts the SDK through the host activity and checks the parts it sets up: the reporter's
 * application context and store config, the foreground state, a touch overlay view and a
 * connectivity receiver on the application. It then posts an ad-displayed event on the local bus
 * and waits for it at the back end, checking that the integration name comes through.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dralatec.traceback.events.ActivityTracker;
import com.dralatec.traceback.events.EventReporter;
import com.dralatec.traceback.http.NetworkStateReceiver;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's activity starts the SDK, and every part is running.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends SdkTestSupport {

    @Test
    public void hostActivityStartsEveryPart() throws Exception {
        startSdk(false);
        EventReporter reporter = EventReporter.getInstance();

        assertEquals(host.get().getApplication(), reporter.getContext());
        assertNotNull(reporter.getStoreConfig());
        assertTrue(ActivityTracker.getInstance(null, null).isInForeground());
        assertNotNull("touch overlay", host.get().findViewById(160764468));
        boolean networkReceiver = false;
        // Scans each receiver that Robolectric's shadow application holds for the connectivity
        // action; a single NetworkStateReceiver among them is enough.
        for (android.content.BroadcastReceiver receiver :
                shadowOf(host.get().getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            networkReceiver |= receiver instanceof NetworkStateReceiver;
        }
        assertTrue("connectivity receiver", networkReceiver);

        // An ad event posted on the local bus goes all the way to the back end.
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, new JSONObject()
                .put(LocalEventConsts.EVENT_KEY_AD_TYPE, Advertising.AdType.INTERSTITIAL.getValue())
                .put(LocalEventConsts.EVENT_KEY_INTEGRATION, "host"));
        // Delivers the posted event on the main looper before waiting; received(1, "ad_displayed")
        // then waits for one back-end event and keeps only those with that name.
        idle();
        List<JSONObject> received = received(1, "ad_displayed");
        assertEquals(1, received.size());
        assertEquals("host", received.get(0).getString("integration"));
    }
}
