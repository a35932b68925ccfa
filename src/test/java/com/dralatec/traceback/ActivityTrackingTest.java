/*
 * Drives activities through Robolectric and checks what the SDK reports about them: lifecycle
 * notices on the local event bus, foreground and background switches, the touch overlay placed in
 * a created activity, and the last touch and screen size added to ad events. Listeners registered
 * through listen fill the heard and params lists side by side, and the tests read those lists
 * after idle. The last test uses the intent bus directly to show which intents its filters accept
 * and when the callback runs.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.MotionEvent;

import com.dralatec.traceback.events.ActivityTracker;
import com.dralatec.traceback.events.BroadcastCallback;
import com.dralatec.traceback.events.LocalIntentBroadcaster;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Activity events on the local bus, foreground and background, the touch overlay, and the
 * last touch and screen size in ad events.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackingTest extends SdkTestSupport {
    /**
     * Each entry is the event name after its last dot (the whole name if it has none), a space,
     * and the activity key from the data; background and foreground events carry no activity, so
     * theirs end in a bare space.
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Holds the first extra object passed with each heard event, kept in step with heard.
     */
    private final List<Object> params = new ArrayList<Object>();

    private void listen(final String... events) {
        for (final String event : events) {
            LocalEventManager.register(event, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... objects) {
                    heard.add(event.substring(event.lastIndexOf('.') + 1) + " " + data.optString(LocalEventConsts.EVENT_KEY_ACTIVITY));
                    params.add(getParam(0, objects));
                }
            });
        }
    }

    @Test
    public void activityLifecycleGoesOutOnTheBus() throws Exception {
        // Listening starts only after startSdk, so the host activity's own creation is not heard
        // and heard.get(0) belongs to the second activity.
        startSdk(false);
        listen(LocalEventConsts.EVENT_ACTIVITY_CREATED, LocalEventConsts.EVENT_APP_TO_BACKGROUND,
                LocalEventConsts.EVENT_APP_TO_FOREGROUND);
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        idle();
        assertEquals("ACTIVITY_CREATED android.app.Activity", heard.get(0));
        // The created activity itself travels with the event as its first extra object, and the
        // SDK's overlay is found in it by the view id the SDK gives it.
        assertSame(second.get(), params.get(0));
        assertNotNull("touch overlay", second.get().findViewById(160764468));

        // Stopping both activities leaves none started, which switches the app to background;
        // restarting the host brings it back, giving exactly one background and one foreground
        // event after the creation.
        second.pause().stop().destroy();
        host.pause().stop();
        idle();
        assertFalse(ActivityTracker.getInstance(null, null).isInForeground());
        host.restart().resume();
        idle();
        assertEquals("[ACTIVITY_CREATED android.app.Activity, APP_TO_BACKGROUND , APP_TO_FOREGROUND ]", heard.toString());
    }

    @Test
    public void configurationChangeIsNeitherBackgroundNorForeground() throws Exception {
        startSdk(false);
        listen(LocalEventConsts.EVENT_APP_TO_BACKGROUND, LocalEventConsts.EVENT_APP_TO_FOREGROUND);
        // Recreating tears the host down and builds it again, as a configuration change does; the
        // gap must not count as a trip to the background.
        host.recreate();
        idle();
        assertEquals(0, heard.size());
        assertTrue(ActivityTracker.getInstance(null, null).isInForeground());
    }

    @Test
    public void lastTouchAndScreenSizeGoIntoAdEvents() throws Exception {
        startSdk(false);
        // A down event at 30,40 sent straight to the overlay is what the SDK records as the last
        // touch.
        host.get().findViewById(160764468).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30f, 40f, 0));
        // A browser display is one of the ad events that gets lastTouch, with x, y and a positive
        // time t, and size, whose w matches the display width.
        LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_DISPLAYED, new JSONObject());
        idle();
        JSONObject data = received(1).get(0).getJSONObject("data");
        JSONObject touch = data.getJSONObject("lastTouch");
        assertEquals(30, touch.getInt("x"));
        assertEquals(40, touch.getInt("y"));
        assertTrue(touch.getLong("t") > 0);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels,
                data.getJSONObject("size").getInt("w"));
    }

    @Test
    public void busDeliversOnlyToMatchingFilters() throws Exception {
        // Because the filter names a data scheme, an intent matches only with data of that scheme,
        // and every category it adds must be in the filter.
        LocalIntentBroadcaster bus = LocalIntentBroadcaster.getInstance(RuntimeEnvironment.getApplication());
        IntentFilter filter = new IntentFilter("test.ACTION");
        filter.addDataScheme("ad");
        bus.register(new BroadcastCallback(new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... objects) {
                heard.add(data.optString("n"));
            }
        }), filter);

        // Each of these returns false: no data, the web scheme, then a category the filter lacks.
        assertFalse(bus.dispatchIntent(new Intent("test.ACTION").putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, "{\"n\":\"no data\"}")));
        assertFalse(bus.dispatchIntent(new Intent("test.ACTION", Uri.parse("web://x"))));
        assertFalse(bus.dispatchIntent(new Intent("test.ACTION", Uri.parse("ad://x")).addCategory("test.OTHER")));
        // A match returns true at once, but the callback runs only after idle, so heard is still
        // empty on the next line; the callback's data is the JSON parsed from the user-info extra.
        assertTrue(bus.dispatchIntent(new Intent("test.ACTION", Uri.parse("ad://x"))
                .putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, "{\"n\":\"matched\"}")));
        assertEquals(0, heard.size());
        idle();
        assertEquals("[matched]", heard.toString());
    }
}
