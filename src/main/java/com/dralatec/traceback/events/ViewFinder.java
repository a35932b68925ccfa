/*
 * Returns the system window manager, fetched on each call from the context that EventReporter's
 * shared instance holds, through one shared ViewFinder instance.
 */
package com.dralatec.traceback.events;

import android.content.Context;
import android.view.WindowManager;

/**
 * Finds the SDK's window manager.
 */
public final class ViewFinder {
    private static final ViewFinder instance = new ViewFinder();

    public static ViewFinder getInstance() {
        return instance;
    }

    public WindowManager getWindowManager() {
        return (WindowManager) EventReporter.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
