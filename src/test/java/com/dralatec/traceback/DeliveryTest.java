/*
 * Checks the SDK's event store and sending: events dispatched while the back end refuses them, or
 * while the app is in background, stay in storage, and are sent oldest first and removed once
 * accepted. It also checks StoredEvent's validation, ordering and identity. Against StoreConfig
 * and a map-backed EventStorage, it checks how EventStore handles empty storage, broken entries,
 * keys outside its prefix and its size limit.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralatec.traceback.event.StoredEvent;
import com.dralatec.traceback.events.EventReporter;
import com.dralatec.traceback.events.EventStorage;
import com.dralatec.traceback.events.StoreConfig;
import com.dralatec.traceback.storage.EventStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Events are stored, posted oldest first, removed once taken, and kept while they cannot
 * be sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest extends SdkTestSupport {

    /**
     * The 5 ms sleep keeps each dispatch's time apart from the next, so the oldest-first order is
     * fixed.
     */
    private static void dispatch(String type, String value) throws Exception {
        EventReporter.getInstance().dispatchEvent(type, new JSONObject().put("value", value), new JSONObject());
        Thread.sleep(5);
    }

    /**
     * Counts stored events by the key pattern under which the reporter saves them.
     */
    private static int stored() {
        return EventReporter.getInstance().getStoreConfig().load("traceback_event_*").size();
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, then asserts, so a timeout shows the count
     * actually reached.
     */
    private static void awaitStored(int count) throws InterruptedException {
        for (int i = 0; i < 100 && stored() != count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, stored());
    }

    @Test
    public void eventsAreKeptWhileRefusedThenSentOldestFirstAndRemoved() throws Exception {
        startSdk(false);
        // Status 500 makes every post fail, so all three events must stay stored.
        backend.setEventsStatus(500);
        StringBuilder large = new StringBuilder();
        // The middle event's value grows past 2000 characters and must come back unchanged.
        while (large.length() < 2000) {
            large.append("compressed above the minimum size ");
        }
        dispatch("first", "a");
        dispatch("second", large.toString());
        dispatch("third", "c");
        Thread.sleep(500);
        awaitStored(3);
        assertEquals(0, backend.awaitEvents(1, 0).size());

        backend.setEventsStatus(200);
        // Network connected prompts a new try; the three arrive in dispatch order and the store
        // empties.
        LocalEventManager.post(LocalEventConsts.EVENT_NETWORK_CONNECTED, new JSONObject());
        idle();
        List<JSONObject> received = received(3);
        assertEquals("first", received.get(0).getString("name"));
        assertEquals(large.toString(), received.get(1).getJSONObject("data").getString("value"));
        assertEquals("third", received.get(2).getString("name"));
        awaitStored(0);
    }

    @Test
    public void backgroundPausesSendingUntilForeground() throws Exception {
        startSdk(false);
        // While in background nothing is posted; the event waits in storage until the app returns
        // to foreground.
        host.pause().stop();
        idle();
        dispatch("while paused", "a");
        Thread.sleep(500);
        assertEquals(0, backend.awaitEvents(1, 0).size());
        assertEquals(1, stored());

        host.restart().resume();
        idle();
        assertEquals("while paused", received(1).get(0).getString("name"));
    }

    @Test
    public void storedEventNeedsItsIdTypeAndNonZeroTime() throws Exception {
        // Rejected in turn: no uuid, no name, a ts of 0, no postData.
        String[] invalid = {"{\"postData\":{\"name\":\"t\",\"ts\":5}}", "{\"uuid\":\"u\",\"postData\":{\"ts\":5}}",
                "{\"uuid\":\"u\",\"postData\":{\"name\":\"t\",\"ts\":0}}", "{\"uuid\":\"u\"}"};
        for (String event : invalid) {
            try {
                new StoredEvent(new JSONObject(event), false);
                fail("accepted " + event);
            } catch (JSONException expected) {
                // rejected
            }
        }
        // A ts of 9000000000 lies past the int range; the queue still puts ts 5 first, so order
        // follows the time as a long.
        StoredEvent late = new StoredEvent(json("{\"uuid\":\"a\",\"postData\":{\"name\":\"t\",\"ts\":9000000000}}"), false);
        StoredEvent early = new StoredEvent(json("{\"uuid\":\"b\",\"postData\":{\"name\":\"t\",\"ts\":5}}"), false);
        PriorityQueue<StoredEvent> queue = new PriorityQueue<StoredEvent>();
        queue.add(late);
        queue.add(early);
        assertEquals("b", queue.poll().getId());
        // Equality and hash go by uuid, so a second event with uuid b is not added and the set
        // stays at one.
        HashSet<StoredEvent> set = new HashSet<StoredEvent>();
        set.add(early);
        set.add(new StoredEvent(json("{\"uuid\":\"b\",\"postData\":{\"name\":\"t\",\"ts\":5}}"), false));
        assertEquals("events with one id are one", 1, set.size());
    }

    @Test
    public void storeSkipsBadEntriesAndStopsAboveItsLimit() throws Exception {
        StoreConfig storage = new StoreConfig(RuntimeEnvironment.getApplication());
        EventStore store = new EventStore("test", "ns_", storage);
        // An empty store gives null rather than an empty queue.
        assertNull(store.getEvents(10));
        store.addEvent(new StoredEvent(EventStore.wrapEvent(json("{\"name\":\"t\",\"ts\":5}")), false));
        // A broken value under the store's prefix is skipped when reading, and a key outside the
        // prefix is not read; after the one good event is removed, count still sees the broken
        // entry, hence 1.
        storage.put("ns_broken", "{not json");
        storage.put("other_x", "{}");
        PriorityQueue<StoredEvent> events = store.getEvents(10);
        assertEquals(1, events.size());
        store.removeEvent(events.poll());
        assertEquals(1, store.count());

        // The fake storage reports count[0] as its size: at 10000 the first add is stored, at
        // 10001 the second is dropped, so only the ts 5 event is left.
        final int[] count = {10000};
        final HashMap<String, String> puts = new HashMap<String, String>();
        EventStorage full = new EventStorage() {
            public HashMap<String, String> getAll(String key, int limit) { return puts; }
            public int count(String key) { return count[0]; }
            public void put(String key, String value) { puts.put(key, value); }
            public void remove(String key) { puts.remove(key); }
        };
        EventStore limited = new EventStore("limited", "ns_", full);
        limited.addEvent(new StoredEvent(EventStore.wrapEvent(json("{\"name\":\"t\",\"ts\":5}")), false));
        count[0] = 10001;
        limited.addEvent(new StoredEvent(EventStore.wrapEvent(json("{\"name\":\"t\",\"ts\":6}")), false));
        assertEquals(1, puts.size());
        assertTrue(puts.values().iterator().next().contains("\"ts\":5"));
    }
}
