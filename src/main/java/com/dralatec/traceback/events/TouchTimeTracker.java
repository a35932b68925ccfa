package com.dralatec.traceback.events;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that records the last touch in any registered activity through an overlay layered over
 * each activity's content.
 */
public class TouchTimeTracker {
    /**
     * -1 means no touch has been seen. getTouchInfo then reports -1 for all three values.
     */
    private long lastTouchTime = -1;
    private int lastX;
    private int lastY;
    private static TouchTimeTracker instance = null;
    private static final byte[] encodedTable = {97, -60, 7, 0, 14, -12, 9, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -83, 6, -5, 19, -4, 73, -83, 6, 80, -73, -8, 5, 2, 53, 27};
    private static int decodeSeed = 127;

    /**
     * Produces 28 - start * 3 bytes, reading encodedTable from index 34 - loopEnd * 3. Each step
     * subtracts the table byte and adds 1.
     */
    private static String decodeString(short start, byte loopEnd, short start2) {
        byte[] ret = new byte[28 - (start * 3)];

        for (int z = 0, x = 34 - (loopEnd * 3), y = 121 - start2; ; z++) {
            ret[z] = (byte) y;
            if (z == ret.length - 1) {
                return new String(ret, 0).intern();
            }
            y = y - encodedTable[x] + 1;
            x++;
        }
    }

    private TouchTimeTracker() {
    }

    public synchronized static TouchTimeTracker getInstance() {
        if (instance == null) {
            instance = new TouchTimeTracker();
        }

        return instance;
    }

    /**
     * Adds the overlay to this activity now and, through the listener, to every activity created
     * later. Each call registers another listener.
     */
    public void registerActivity(final Activity activity) {
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_CREATED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject args, Object... trigger) {
                addTouchOverlay((Activity) getParam(0, trigger));
            }
        });
        addTouchOverlay(activity);
    }

    public JSONObject getTouchInfo() {
        JSONObject touchInfo = new JSONObject();
        try {
            // Same lock as the overlay's touch handler, so the three values are read as one
            // consistent set.
            synchronized (TouchTimeTracker.class) {
                if (lastTouchTime > -1) {
                    touchInfo.put(decodeString(encodedTable[6], encodedTable[3], encodedTable[8]), lastX);
                    touchInfo.put(decodeString(encodedTable[6], encodedTable[3], encodedTable[3]), lastY);
                    touchInfo.put(decodeString(encodedTable[6], encodedTable[3], encodedTable[30]), lastTouchTime);
                } else {
                    touchInfo.put(decodeString(encodedTable[6], encodedTable[3], encodedTable[8]), -1);
                    touchInfo.put(decodeString(encodedTable[6], encodedTable[3], encodedTable[3]), -1);
                    touchInfo.put(decodeString(encodedTable[6], encodedTable[3], encodedTable[30]), -1);
                }
            }
        } catch (JSONException e) {
            // On a JSON error, the values put so far are still returned.
            LogUtils.LogError(decodeString(encodedTable[17], (byte) (encodedTable[17] + 2), (byte) (decodeSeed & 0xA5)), decodeString(encodedTable[3], encodedTable[6], (byte) (decodeSeed & 0xB4)) + e.getLocalizedMessage());
        }

        return touchInfo;
    }

    /**
     * Does nothing for a null activity.
     */
    private void addTouchOverlay(final Activity activity) {
        if (activity == null) {
            return;
        }

        // the overlay's id marks it, so it is added only once per activity
        if (activity.findViewById(160764468) != null) {
            return;
        }

        // full-screen overlay that records the last touch without consuming it
        final RelativeLayout overlay = new RelativeLayout(activity) {

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                synchronized (TouchTimeTracker.class) {
                    lastX = Math.round(ev.getX());
                    lastY = Math.round(ev.getY());
                    lastTouchTime = System.currentTimeMillis();
                }

                return super.onInterceptTouchEvent(ev);
            }
        };

        overlay.setId(160764468);
        // Views must be added on the UI thread. The overlay is only added if the content view
        // exists.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup contentView = activity.findViewById(android.R.id.content);
                if (contentView != null) {
                    activity.getWindow().addContentView(overlay, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        });
    }
}
