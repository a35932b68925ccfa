package com.dralatec.traceback.events;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.dralatec.traceback.LocalEvent;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the local bus and of the reports: receivers, objects handed along with events,
 * copies and signatures.
 */
public final class DeviceInfoCollector {
    /**
     * Objects posted with events, by key. Held weakly, so an event never keeps an activity alive.
     */
    private static final HashMap<String, WeakReference<Object>> objects = new HashMap<String, WeakReference<Object>>();

    private DeviceInfoCollector() {
    }

    public static void registerEventReceiver(Context context, String name, LocalEvent event) {
        LocalIntentBroadcaster.getInstance(context).register(new BroadcastCallback(event), new IntentFilter(name));
    }

    /**
     * @return the key under which getObject gives the object back.
     */
    public static String storeObject(Object object, String event) {
        String key = event + ":" + UUID.randomUUID();
        synchronized (objects) {
            for (Iterator<WeakReference<Object>> it = objects.values().iterator(); it.hasNext(); ) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
            objects.put(key, new WeakReference<Object>(object));
        }
        return key;
    }

    public static Object getObject(String key) {
        synchronized (objects) {
            WeakReference<Object> ref = objects.get(key);
            return ref != null ? ref.get() : null;
        }
    }

    /**
     * @return a deep copy of the object, or an empty object when it cannot be copied.
     */
    public static JSONObject cloneJson(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * @return the lowercase hex SHA-256 of the string's UTF-8 bytes.
     */
    public static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return true for a part that can be sent: a non-empty value.
     */
    public static boolean isKnown(String part) {
        return !TextUtils.isEmpty(part);
    }
}
