package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;

import com.dralatec.traceback.events.EventReporter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With an https prefix, events reach a back end whose certificate only the bundled trust
 * store holds.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpsTest extends SdkTestSupport {

    @Test
    public void eventsGoOverHttpsTrustedByTheBundledStore() throws Exception {
        startSdk(true);
        EventReporter.getInstance().dispatchEvent("over https", new JSONObject(), new JSONObject());
        assertEquals("over https", received(1).get(0).getString("name"));
    }
}
