package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dralatec.traceback.events.EventReporter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The connectivity broadcast pings the back end and posts connected or disconnected;
 * connected sends what is pending.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends SdkTestSupport {
    private final List<String> heard = new ArrayList<String>();

    private void listenAndBroadcast(Intent broadcast) throws Exception {
        for (final String event : new String[]{LocalEventConsts.EVENT_NETWORK_CONNECTED, LocalEventConsts.EVENT_NETWORK_DISCONNECTED}) {
            LocalEventManager.register(event, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... params) {
                    // Keeps the text after the constant's last dot, which the assertions below
                    // expect to be NETWORK_CONNECTED or NETWORK_DISCONNECTED.
                    heard.add(event.substring(event.lastIndexOf('.') + 1));
                }
            });
        }
        host.get().sendBroadcast(broadcast);
        // Polls at most 100 times, 50 ms apart (about 5 s), and stops at the first event heard;
        // each pass runs the main looper because that is where local events are delivered.
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void reachableBackEndIsConnectedAndGetsWhatIsPending() throws Exception {
        startSdk(false);
        // A 503 makes the back end refuse the event so it stays pending, and the half-second sleep
        // gives that post time to fail before the back end accepts again.
        backend.setEventsStatus(503);
        EventReporter.getInstance().dispatchEvent("pending", new JSONObject(), new JSONObject());
        Thread.sleep(500);
        backend.setEventsStatus(200);

        listenAndBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("[NETWORK_CONNECTED]", heard.toString());
        // received(1) waits for the first event the back end keeps, and that can only be the
        // pending one sent after the broadcast.
        assertEquals("pending", received(1).get(0).getString("name"));
    }

    @Test
    public void noConnectivityIsDisconnectedAtOnce() throws Exception {
        startSdk(false);
        listenAndBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertEquals("[NETWORK_DISCONNECTED]", heard.toString());
    }

    @Test
    public void unreachableBackEndIsDisconnected() throws Exception {
        startSdk(false);
        // With the server stopped the ping fails, so a broadcast without the no-connectivity extra
        // still ends as disconnected.
        backend.stop();
        listenAndBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("[NETWORK_DISCONNECTED]", heard.toString());
    }
}
