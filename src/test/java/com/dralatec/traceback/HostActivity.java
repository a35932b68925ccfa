/*
 * Launcher activity for the tests; onCreate hands itself and the static config to
 * EventReporter.initialize, so a test sets config before the activity is created.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.os.Bundle;

import com.dralatec.traceback.events.EventReporter;

import org.json.JSONObject;

/**
 * The host app's launcher activity, which starts the SDK.
 */
public class HostActivity extends Activity {
    public static JSONObject config = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventReporter.getInstance().initialize(this, config);
    }
}
