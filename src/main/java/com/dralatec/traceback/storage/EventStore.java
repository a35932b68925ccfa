package com.dralatec.traceback.storage;

import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.event.StoredEvent;
import com.dralatec.traceback.events.EventStorage;

import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An EventStore which stores events in persistence.
 */
public final class EventStore {
    // Source data of the encoded strings, read by decodeString.
    private static final byte[] sEncoded = {12, -81, 57, -89, -21, -2, -11, 82, -74, -11, 82, -67, 0, -4, 66, 0, -36, -31,
            -14, 70, -78, 83, -72, 1, -16, 83, -84, -2, 4, -4, 16, -7, 1, 68, -76, 5, -21, 88, -71, -10, -4, 81, -70,
            -18, 16, -10, -7, -31, -3, -6, -2, -6, 6, 70, -70, -18, 16, -10, -7, 57, 25, -1, 11, 4, 3, -1, 1, 0, 10, 32,
            -36, -31, -3, -6, 2, 17, -34, 4, -4, 16, -7, 1, 68, -9, -45, -7, 8, 7, -11, 70, -78, 83, -68, -16, 12, 3,
            -20, 14, 68, -68, 1, -3, -6, 2, 0, 67, -70, -18, 16, -10, -7, 69, 13, -84, -2, 1, 8, -6, 6, 70, -87, 20,
            -12, -10, 15, 42, 25, 0, -5, -2, 47, -30, -20, 18};
    /**
     * addEvent checks this with <=, so a store already holding 10000 events still accepts one
     * more. Inserts stop only once the count is above the limit.
     */
    private static final int SIZE_LIMIT = 10000;

    // Operand of the string decoding arguments.
    private static int sStep = 11;
    // Counters that are only written.
    private static int sIndex = 0;
    private static int sOffset = 1;

    private String mPrefix = "";
    private int mLimit = 0;
    private boolean mFlushing = true;
    private EventStorage mStore;
    private boolean mEnabled = false;
    private String mId = "";

    /**
     * @param id        - an identifier for the event store.
     * @param namespace - namespace of generated keys in storage.
     * @param store     - The internal storage - An abstraction.
     */
    public EventStore(final String id, String namespace, EventStorage store) {
        // The trailing byte only selects the private constructor and is never read.
        this(id, namespace, store, (byte) 0);
    }

    private EventStore(final String id, String namespace, EventStorage store, byte unused) {
        mPrefix = namespace;
        mLimit = SIZE_LIMIT;
        mId = id;
        mStore = store;
        // This call must come last because it builds the count key from mPrefix and queries
        // mStore, both set just above. A store that already has events starts out not flushing.
        refreshFlushing();
    }

    /**
     * Wraps the event in an envelope together with a random id.
     */
    public static JSONObject wrapEvent(final JSONObject event) throws JSONException {
        JSONObject env = new JSONObject();
        // Each call draws a new random UUID, so wrapping the same event twice gives two envelopes
        // with different ids.
        env.put(decodeString(sEncoded[14], sEncoded[64], (byte) -sEncoded[34]), UUID.randomUUID().toString());
        env.put(decodeString(sEncoded[12], sEncoded[87], (byte) -sEncoded[38]), event);
        return env;
    }

    /**
     *
     * @param eventCount the number of events to request from the storage
     * @return the stored events of this store, or null if there are none
     *
     */
    public final PriorityQueue<StoredEvent> getEvents(final int eventCount) {
        PriorityQueue<StoredEvent> result = null;
        String key = mPrefix + decodeString((byte) (sEncoded[41] - 1), sEncoded[12], sEncoded[23]);
        // The returned map must not be null, since its size is read at once.
        HashMap<String, String> events = mStore.getAll(key, eventCount);
        if (events.size() != 0) {
            result = new PriorityQueue<StoredEvent>();

            // HashMap order is unspecified. The queue orders events by payload timestamp, but only
            // poll yields that order; iteration does not.
            for (String eventJson : events.values()) {

                // An entry that fails to parse or validate is logged and skipped. The result can
                // therefore be an empty queue rather than null.
                try {
                    JSONObject eventJsonObject = new JSONObject(eventJson);
                    StoredEvent e = new StoredEvent(eventJsonObject, true);
                    result.add(e);
                } catch (Exception e) {
                    byte b = (byte) (sStep | 0x20);
                    LogUtils.LogError(getLogTag(), decodeString(b, b, (byte) (sEncoded[60] + 1)) + eventJson);
                }
            }
        } else {
            // With nothing stored, the method returns null and marks the store as flushing.
            int next = sIndex + 103;
            sOffset = next % 128;
            setFlushing(true);
        }

        return result;
    }

    /**
     *
     * @return the number of Events in this store
     */
    public final int count() {
        String key = mPrefix + decodeString((byte) (sEncoded[41] - 1), sEncoded[12], sEncoded[23]);
        return mStore.count(key);
    }

    /**
     *
     * @param event
     *      Adds an event to this store, unless the store holds more than its limit
     */
    public final void addEvent(StoredEvent event) {
        String key = mPrefix + decodeString((byte) (sEncoded[41] - 1), sEncoded[12], sEncoded[23]);
        if (mStore.count(key) <= mLimit) {
            String eventString = event.getJson().toString();
            LogUtils.LogDebug(getLogTag(), decodeString((byte) (sEncoded[41] - 1), sEncoded[97], (byte) (sEncoded[60] + 1)) + eventString);
            // Keys are the namespace followed by the event id, the same form removeEvent uses.
            // getId gives an empty string for a missing id, so the key is empty only when the
            // prefix is empty too.
            String name = mPrefix + event.getId();
            if (!TextUtils.isEmpty(name)) {
                mStore.put(name, eventString);

                // A successful put leaves the store not flushing until a later read finds it
                // empty.
                setFlushing(false);
            } else {
                int next = sOffset + 77;
                sIndex = next % 128;
                byte b = (byte) (sStep | 0x70);
                byte b1 = (byte) (b & 0xaf);
                LogUtils.LogError(getLogTag(), decodeString(b, b1, b1));
            }
        }
    }

    /**
     *
     * @param event
     *      Delete given event from this store
     */
    public final void removeEvent(StoredEvent event) {
        mStore.remove(mPrefix + event.getId());
    }

    /**
     * Synchronized so that a flag written from one thread is seen by other threads that use this
     * lock.
     */
    private synchronized void setFlushing(boolean isFlushing) {
        mFlushing = isFlushing;
    }

    private void refreshFlushing() {
        String key = mPrefix + decodeString((byte) (sEncoded[41] - 1), sEncoded[12], sEncoded[23]);
        boolean flushing;
        if (mStore.count(key) > 0) {
            flushing = false;
            int next = sOffset + 123;
            sIndex = next % 128;
        } else {
            flushing = true;
            int next = sOffset + 81;
            sIndex = next % 128;
        }
        setFlushing(flushing);
    }

    private String getLogTag() {
        String prefix = decodeString((byte) (sStep | 0x34), sEncoded[121], sEncoded[125]);
        byte offset = (byte) (sEncoded[41] - 1);
        byte lastIndex = sEncoded[12];
        return prefix + mId + decodeString(offset, lastIndex, lastIndex);
    }

    // Decodes lastIndex + 1 characters from sEncoded, starting after position 126 - offset.
    private static String decodeString(short offset, int lastIndex, int first) {
        byte[] data = sEncoded;
        int size = lastIndex + 1;
        byte[] out = new byte[size];
        int last = size - 1;
        // Reads lastIndex bytes starting at 127 - offset. Each later character is the previous
        // value minus the byte read minus 1. For example, offset 10 and lastIndex 2 read data[117]
        // and data[118] and give three characters.
        int index = 126 - offset;
        int value = first + 41;
        int pos = 0;
        while (true) {
            index++;
            out[pos] = (byte) value;
            if (pos == last) {
                // Each byte becomes one char with a zero high byte, and intern returns a shared
                // instance.
                return new String(out, 0).intern();
            }
            pos++;
            value = value - data[index] - 1;
            int next = sOffset + 93;
            sIndex = next % 128;
        }
    }
}
