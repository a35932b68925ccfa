package com.dralatec.traceback;

import android.content.Intent;

import com.dralatec.traceback.events.DeviceInfoCollector;
import com.dralatec.traceback.events.EventReporter;
import com.dralatec.traceback.events.LocalIntentBroadcaster;

import org.json.JSONObject;

/**
 * The SDK's local event bus, over LocalIntentBroadcaster.
 */
public final class LocalEventManager {
    private LocalEventManager() {
    }

    public static void register(String name, LocalEvent event) {
        DeviceInfoCollector.registerEventReceiver(EventReporter.getInstance().getContext(), name, event);
    }

    /**
     * Posts the data as the event's user info and each param under its stored object's key.
     */
    public static boolean post(String name, JSONObject data, Object... params) {
        Intent intent = new Intent(name).putExtra(LocalEventConsts.EVENT_KEY_USER_INFO,
                (data != null ? data : new JSONObject()).toString());
        for (int i = 0; i < params.length; i++) {
            intent.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + i, DeviceInfoCollector.storeObject(params[i], name));
        }
        return LocalIntentBroadcaster.getInstance(EventReporter.getInstance().getContext()).dispatchIntent(intent);
    }
}
