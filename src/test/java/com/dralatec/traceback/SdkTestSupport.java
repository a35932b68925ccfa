package com.dralatec.traceback;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralatec.traceback.backend.StandInBackend;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the stand-in back end and the host app, which starts the SDK as an app does. The SDK's
 * singletons outlive a Robolectric test, so each test begins with them cleared.
 */
public abstract class SdkTestSupport {
    protected StandInBackend backend;
    protected ActivityController<HostActivity> host;

    @Before
    public void clearSingletons() throws Exception {
        clear("com.dralatec.traceback.events.EventReporter", "instance", null);
        clear("com.dralatec.traceback.events.LocalIntentBroadcaster", "instance", null);
        clear("com.dralatec.traceback.events.ActivityTracker", "instance", null);
        clear("com.dralatec.traceback.events.TouchTimeTracker", "instance", null);
        clear("com.dralatec.traceback.integrations.facebookan.FacebookAdsIntegration", "instance", null);
        clear("com.dralatec.traceback.integrations.chartboost.ChartboostIntegration", "instance", null);
        clear("com.dralatec.traceback.integrations.chartboost.ChartboostIntegration", "retryDelayMs", 200);
        clear("com.dralatec.traceback.events.AttributionReporter", "reportEnabled", true);
        clear("com.chartboost.sdk.Chartboost", "delegate", null);
        clear("com.chartboost.sdk.Chartboost", "sdk", null);
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    private static void clear(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the back end, then the host app's activity, which starts the SDK. */
    protected void startSdk(boolean https) throws Exception {
        backend = StandInBackend.start(https);
        HostActivity.config = new JSONObject().put("prefix", backend.getPrefix());
        host = Robolectric.buildActivity(HostActivity.class).setup();
        idle();
    }

    /** Runs what is due on the main looper, where local events are delivered. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for count events at the back end and gives their payloads. */
    protected List<JSONObject> received(int count) throws Exception {
        List<JSONObject> payloads = new ArrayList<JSONObject>();
        for (JSONObject event : backend.awaitEvents(count, 10000)) {
            payloads.add(event.getJSONObject("postData"));
        }
        return payloads;
    }

    /** Gives the payloads of the events named so, among count received. */
    protected List<JSONObject> received(int count, String name) throws Exception {
        List<JSONObject> named = new ArrayList<JSONObject>();
        for (JSONObject payload : received(count)) {
            if (payload.getString("name").equals(name)) {
                named.add(payload);
            }
        }
        return named;
    }

    protected static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }
}
