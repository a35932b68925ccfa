/*
 * Starts Adjust in offline sandbox mode before the SDK, then hands Adjust an attribution through
 * its activity handler and checks that the SDK sends it as exactly one attribution event.
 * Reflection on Adjust's private activityHandler field is used both to inject the attribution and
 * to clear the handler after each test.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The attribution that Adjust holds is sent once as one joined string, retried every 5 s
 * while Adjust has none.
 */
@RunWith(RobolectricTestRunner.class)
public class AdjustAttributionTest extends SdkTestSupport {

    /**
     * Looks the field up on the class of Adjust's default instance and opens it, since it is
     * private.
     */
    private static Field activityHandler() throws Exception {
        Field field = Adjust.getDefaultInstance().getClass().getDeclaredField("activityHandler");
        field.setAccessible(true);
        return field;
    }

    /** Adjust outlives the test: later tests start without it. */
    @After
    public void stopAdjust() throws Exception {
        activityHandler().set(Adjust.getDefaultInstance(), null);
    }

    @Test
    public void adjustAttributionIsSentOnceWhenItArrives() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        Adjust.onCreate(new AdjustConfig(RuntimeEnvironment.getApplication(), "abcdefghijkl", AdjustConfig.ENVIRONMENT_SANDBOX));
        Adjust.setOfflineMode(true);
        startSdk(false);
        // Six seconds of looper time pass one 5 s retry while Adjust holds no attribution, so
        // nothing may have been sent.
        idleFor(6000);
        Thread.sleep(300);
        assertEquals("no attribution yet, nothing sent", 0, backend.awaitEvents(1, 0).size());

        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "network";
        attribution.campaign = "campaign";
        attribution.adgroup = "adgroup";
        ((ActivityHandler) activityHandler().get(Adjust.getDefaultInstance())).tryUpdateAttribution(attribution);
        // Five seconds reach the next retry, which finds the attribution and sends network,
        // campaign and adgroup joined with slashes; the further 15 s cover three more retry
        // periods, and still only one event may arrive.
        idleFor(5000);
        idleFor(15000);

        assertEquals("network/campaign/adgroup",
                received(1, "attribution").get(0).getJSONObject("data").getJSONArray("strings").getString(0));
        Thread.sleep(300);
        assertEquals(1, backend.awaitEvents(2, 0).size());
    }
}
