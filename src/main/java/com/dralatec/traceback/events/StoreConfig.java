/*
 * Implements EventStorage over one private SharedPreferences file. getAll scans every stored entry
 * and keeps those whose key matches exactly, or by prefix when the key ends in the mark, up to a
 * count. count and load reuse getAll with no limit, and put, save and remove apply single edits.
 */
package com.dralatec.traceback.events;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's one storage, in SharedPreferences. A key that ends in NAMESPACE_MARK stands for every
 * key that starts with what comes before the mark.
 */
public final class StoreConfig implements EventStorage {
    static final String NAMESPACE_MARK = "*";
    private static final String PREFERENCES_NAME = "com.dralatec.traceback.store";

    private final SharedPreferences preferences;

    public StoreConfig(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return at most count entries under the key, or in its namespace.
     */
    @Override
    public HashMap<String, String> getAll(String key, int count) {
        HashMap<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Checked before each add, so a count of 0 gives an empty map. When more entries match
            // than count, the ones returned depend on the map's iteration order.
            if (result.size() >= count) {
                break;
            }
            // Entries whose values are not strings are skipped, and they do not count toward the
            // limit.
            if (matches(key, entry.getKey()) && entry.getValue() instanceof String) {
                result.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return result;
    }

    @Override
    public int count(String key) {
        return getAll(key, Integer.MAX_VALUE).size();
    }

    @Override
    public void put(String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void save(String key, String value) {
        put(key, value);
    }

    public Map<String, String> load(String key) {
        return getAll(key, Integer.MAX_VALUE);
    }

    /**
     * Example: "traceback_event_*" matches "traceback_event_42", while "traceback_event_" without
     * the mark matches only that exact key. A key of just "*" has an empty prefix and matches
     * every key.
     */
    private static boolean matches(String key, String storedKey) {
        if (key.endsWith(NAMESPACE_MARK)) {
            return storedKey.startsWith(key.substring(0, key.length() - NAMESPACE_MARK.length()));
        }
        return storedKey.equals(key);
    }
}
