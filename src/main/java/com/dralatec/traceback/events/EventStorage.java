package com.dralatec.traceback.events;

import java.util.HashMap;

/**
 * Key-value storage of the SDK. A key that ends in the namespace mark stands for every key of
 * that namespace.
 */
public interface EventStorage {
    HashMap<String, String> getAll(String key, int count);

    int count(String key);

    void put(String key, String value);

    void remove(String key);
}
