package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * A handler of one local event: the event's data and the objects posted with it.
 */
public abstract class LocalEvent {
    public abstract void onEvent(JSONObject data, Object... params);

    /**
     * @return params[index], or null when there is no such param.
     */
    public Object getParam(int index, Object... params) {
        return params != null && index >= 0 && index < params.length ? params[index] : null;
    }
}
