package com.dralatec.traceback.events;

import org.json.JSONObject;

/**
 * The configuration that the host app hands to the start.
 */
public final class TraceConfig {
    /** Key of the back end's URL in the host's config. */
    public static final String KEY_PREFIX = "prefix";

    private static final TraceConfig instance = new TraceConfig();
    private JSONObject config = new JSONObject();

    public static TraceConfig getInstance() {
        return instance;
    }

    void setConfig(JSONObject config) {
        this.config = config;
    }

    /**
     * @return the back end's URL, without a trailing slash.
     */
    public String getPrefix() {
        return config.optString(KEY_PREFIX, "").replaceAll("/+$", "");
    }
}
