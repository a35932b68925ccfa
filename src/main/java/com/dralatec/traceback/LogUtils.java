/*
 * Wraps android.util.Log at the debug and error levels, passing the caller's tag through.
 */
package com.dralatec.traceback;

import android.util.Log;

/**
 * Logging of the SDK, through android.util.Log.
 */
public final class LogUtils {
    private LogUtils() {
    }

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }
}
