/*
 * Adapts a LocalEvent to a BroadcastReceiver. For each intent it rebuilds the JSON data from the
 * user-info extra and the params from the numbered object-key extras, then calls the handler.
 */
package com.dralatec.traceback.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives a local intent and hands it to its LocalEvent as the user info and the stored objects.
 */
public final class BroadcastCallback extends BroadcastReceiver {
    private final LocalEvent event;

    public BroadcastCallback(LocalEvent event) {
        this.event = event;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts empty so that an intent with no user info, or with user info that fails to parse,
        // still hands the handler an object rather than null.
        JSONObject data = new JSONObject();
        String userInfo = intent.getStringExtra(LocalEventConsts.EVENT_KEY_USER_INFO);
        try {
            if (userInfo != null) {
                data = new JSONObject(userInfo);
            }
        } catch (JSONException e) {
            LogUtils.LogError("BroadcastCallback", "bad user info in " + intent.getAction() + ": " + e.getLocalizedMessage());
        }
        ArrayList<Object> params = new ArrayList<Object>();
        // Reads index 0, 1, 2 and so on until one is missing. This matches post, which numbers its
        // params from 0 with no gaps.
        for (int i = 0; intent.hasExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + i); i++) {
            // getObject gives null when the object has been collected, so a param can be null.
            // Handlers read params with getParam and check for null.
            params.add(DeviceInfoCollector.getObject(intent.getStringExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + i)));
        }
        event.onEvent(data, params.toArray());
    }
}
