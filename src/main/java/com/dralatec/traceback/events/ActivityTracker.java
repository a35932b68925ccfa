/*
 * Tracks which activity the app is showing and whether the app is in the foreground, through one
 * shared tracker. getInstance builds that tracker on first use. On API 14 or later it is a
 * LifecycleTracker, which registers for activity lifecycle callbacks. Each callback is turned into
 * a local broadcast Intent, and app-to-foreground and app-to-background intents are sent when the
 * count of started activities moves to 1 or to 0. On older releases a ProcessForegroundTracker is
 * used instead, which asks ActivityManager about running processes and knows no activity.
 * onActivityStopped writes configChanging and onActivityStarted reads it, so a configuration
 * change does not count as leaving and re-entering the app.
 */
package com.dralatec.traceback.events;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActivityTracker {

    /**
     * The tracker built by the first getInstance call; every later call returns it and ignores its
     * arguments.
     */
    private static ActivityTracker instance;

    private static final byte[] messageBytes = {43, -95, 5, 16, -28, 11, 6, 3, 70, -82, 7, 81, -71, -3, -3, 1, 21, -11, -4, 13,
            10, -17, 17, 71, -36, -39, -1, 15, 0, -9, 5, -4, 9, 12, 23, -27, 10, 6, 2, 4, 3, 13, 35, -36, -39, -1, 15,
            0, -9, 5, -4, 9, 12};

    private static int callCounter = 0;
    private static int sequence = 1;

    /**
     * Written by onActivityStopped and read by the next onActivityStarted, so a stop/start pair
     * caused by a configuration change sends neither a background nor a foreground intent.
     */
    boolean configChanging = false;

    /**
     * Only the first call uses application and activity. The activity, when not null, becomes the
     * initial current and started activity of a LifecycleTracker.
     */
    public static ActivityTracker getInstance(Application application, Activity activity) {
        switch (instance == null ? 1 : 0) {
            default:
                return instance;

            case 1:
                break;
        }

        int num = sequence + 21;
        callCounter = num % 128;
        // Both branches make the same SDK check, so the parity of num changes only counter
        // bookkeeping, never which tracker is built.
        switch (num % 2 != 0 ? 5 : 89) {
            default:
                switch (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 0 : 1) {
                    default:
                        instance = new LifecycleTracker(application, activity);
                        return instance;

                    case 1:
                        break;
                }
                break;

            case 89:
                switch (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 0 : 1) {
                    default:
                        int num2 = callCounter + 99;
                        sequence = num2 % 128;
                        instance = new LifecycleTracker(application, activity);
                        return instance;

                    case 1:
                        break;
                }
                break;
        }

        // Reached only below API 14, where Application.ActivityLifecycleCallbacks does not exist,
        // so foreground state has to be polled.
        instance = new ProcessForegroundTracker();
        LogUtils.LogDebug(decodeMessage((short) 0, (short) 0, (byte) 1).intern(), decodeMessage((short) 1, (short) 1, (byte) 0).intern());
        int num3 = callCounter + 71;
        sequence = num3 % 128;
        return instance;
    }

    // Rebuilds an obfuscated string from the message byte table.
    private static String decodeMessage(short start, short lengthFactor, byte seed) {
        // The length is lengthFactor*17+17, so the two calls in getInstance build 17 and 34 bytes.
        byte[] output = new byte[lengthFactor * 17 + 17];
        int last = output.length - 1;
        int index = 36 - start * 33;
        int value = 84 - seed;
        int pos = 0;
        while (true) {
            index++;
            output[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            pos++;
            // Each byte is the previous value minus the table entry plus 2; the byte cast keeps
            // only the low 8 bits.
            value = value - messageBytes[index] + 2;
            int num = callCounter + 49;
            sequence = num % 128;
        }
        // With a high byte of 0 this constructor maps each byte to the char with the same low 8
        // bits, not through a charset.
        return new String(output, 0);
    }

    /**
     * Null when the tracker knows no activity or when the one it held has been garbage collected.
     */
    public abstract Activity getActivity();

    /**
     * True while the app counts as visible, judged from started activities or from process
     * importance, depending on the implementation.
     */
    public abstract boolean isInForeground();

    /**
     * Empty when no name has been recorded.
     */
    public abstract String getActivityName();

    /**
     * Drives tracking from Application lifecycle callbacks, which are registered in the
     * constructor and never unregistered here.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    final static class LifecycleTracker extends ActivityTracker
            implements Application.ActivityLifecycleCallbacks {

        private static final byte[] eventBytes = {81, 99, 78, -57, -8, 4, -10, -7, 69, -77, -16, -10, 6, -9, -18, -4, -13, 0, 3,
                -25, -16, 3, -12, -12, 0, 64, -72, -9, -24, 4, -20, 6, -18, -12, 82, -76, -24, 10, -16, -13, 77, -77,
                -16, -10, 75, -19, -5, 56, -78, 0, -2, -18, -12, 63, -56, 47, -73, -3, 4, -31, 13, -20, 61, -46, -32,
                -2, -18, -12, 34, -35, 4, -31, 13, -20, 27, -41, -4, -16, -8, 49, -41, -24, 4, -20, 6, -18, -12, -10,
                -5, -5, -19, 1, 62, -77, -16, -10, 6, -9, -18, -4, -13, 0, 3, -10, -5, -5, -19, 1, 62, -73, -6, -9, -15,
                -3, -18, -4, -13, 0, 3, -3, -7, -5, -6, 4, 26, -45, -48, -10, 6, -9, -18, -4, -13, 0, 3, -52, -7, -4,
                -10, 75, -74, -22, 6, -3, -26, 4, -12, 0, 64, -81, -16, -3, -6, 45, 19};

        private static int tempCounter = 1;
        private static int callCounter = 0;

        /**
         * Weak, so the shared tracker does not keep a finished activity from being collected.
         */
        private WeakReference<Activity> currentActivity;

        /**
         * Holds activity.toString() values of activities that are started and not yet stopped; a
         * second add of the same string leaves the size unchanged.
         */
        private HashSet startedActivities = new HashSet();

        private String currentActivityName = "";

        /**
         * Registers before recording the given activity. Adding it to startedActivities makes
         * isInForeground true right away, before any callback arrives.
         */
        public LifecycleTracker(Application application, Activity active) {
            application.registerActivityLifecycleCallbacks(this);
            if (active != null) {
                setCurrentActivity(active);
                startedActivities.add(active.toString());
            }
        }

        @Override
        public final Activity getActivity() {
            return currentActivity != null ? currentActivity.get() : null;
        }

        @Override
        public final String getActivityName() {
            return currentActivityName;
        }

        private void setCurrentActivity(Activity activity) {
            Activity a;
            if (currentActivity != null)
                a = currentActivity.get();
            else
                a = null;

            // The name is taken from the activity being replaced, read before currentActivity is
            // reassigned. If that one was collected or none was set, the name is left as it was.
            if (a != null) {
                currentActivityName = a.getClass().getName();
            }
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public final boolean isInForeground() {
            return startedActivities.size() > 0;
        }

        private static void sendActivityEvent(Activity activity, String event) {
            broadcastActivityEvent(activity, event, null);
        }

        /**
         * The Intent's action is the event name. It carries a JSON object holding the activity's
         * class name, plus the id returned by DeviceInfoCollector.storeObject for the activity
         * under key suffix "0". When a bundle is given, that bundle's id goes under suffix "1".
         */
        private static void broadcastActivityEvent(Activity activity, String event, Bundle bundle) {
            LogUtils.LogDebug(decodeString(51, 16, 26), decodeString(51, 116, 20) + event + decodeString(0, 94, 38) + activity);
            try {
                Intent intent = new Intent(event)
                        .putExtra(LocalEventConsts.EVENT_KEY_USER_INFO,
                                new JSONObject()
                                        .put(LocalEventConsts.EVENT_KEY_ACTIVITY,
                                                activity.getClass().getName())
                                        .toString())
                        .putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + "0", DeviceInfoCollector.storeObject(activity, event));
                if (bundle != null) {
                    intent.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + "1", DeviceInfoCollector.storeObject(bundle, event));
                    int num = tempCounter + 67;
                    callCounter = num % 128;
                }
                LocalIntentBroadcaster.getInstance(activity.getApplicationContext())
                        .dispatchIntent(intent);
            } catch (JSONException ex) {
                // When the JSON cannot be built, the error is logged and nothing is dispatched for
                // this event.
                LogUtils.LogError(decodeString(51, 16, 26), decodeString(37, 0, 22) + ex.getLocalizedMessage());
            }
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            // The resumed activity becomes current before its event is broadcast, so listeners
            // calling getActivity see it.
            setCurrentActivity(activity);
            broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_RESUMED, null);
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_PAUSED, null);
        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
            // Set only when nothing is current yet, so a newly created activity does not replace
            // the one already resumed.
            if (currentActivity == null) {
                setCurrentActivity(activity);
            }
            broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_CREATED, bundle);
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            started:
            {
                // Either branch adds the activity, sends exactly one STARTED event with no bundle,
                // then makes the same class-name check. The parity of num2 only picks which copy
                // runs, and the activity is made current only if none was.
                switch (currentActivity != null ? 67 : 55) {
                    case 67:
                        break;

                    default:
                        int num = tempCounter + 65;
                        callCounter = num % 128;
                        setCurrentActivity(activity);
                        int num2 = callCounter + 97;
                        tempCounter = num2 % 128;
                        switch (num2 % 2 != 0 ? 1 : 0) {
                            case 1:
                                break;

                            default:
                                startedActivities.add(activity.toString());
                                sendActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_STARTED);
                                // For the activity class whose local name matches, the method
                                // returns right after the event and skips the foreground check.
                                switch (activity.getLocalClassName().equals(decodeString(67, 90, 0)) ? 0 : 1) {
                                    case 0:
                                        return;
                                    default:
                                        break started;
                                }
                        }
                        break;
                }
                startedActivities.add(activity.toString());
                broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_STARTED, null);
                switch (activity.getLocalClassName().equals(decodeString(67, 90, 0)) ? 0 : 1) {
                    case 0:
                        return;
                    default:
                        break;
                }
            }
            // A size of 1 means this is the only started activity, so the app has just become
            // visible. When the preceding stop was a configuration change, the foreground intent
            // is skipped and the other debug message is logged.
            switch (startedActivities.size() == 1 ? 0 : 1) {
                case 1:
                    break;

                default:
                    int num3 = tempCounter + 57;
                    callCounter = num3 % 128;
                    if (!configChanging) {
                        LocalIntentBroadcaster.getInstance(activity.getApplicationContext()).dispatchIntent(new Intent(LocalEventConsts.EVENT_APP_TO_FOREGROUND));
                        LogUtils.LogDebug(decodeString(51, 16, 26), decodeString(66, 48, 26));
                        return;
                    }
                    break;
            }
            // Reached when other activities are already started or a configuration change is in
            // progress.
            LogUtils.LogDebug(decodeString(51, 16, 26), decodeString(83, 131, 27));
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_STOPPED, null);
            // Overwritten on every stop, so the next onActivityStarted sees the value from the
            // most recent stopped activity.
            configChanging = activity.isChangingConfigurations();
            // An activity that was never added to the set only gets its STOPPED event.
            switch (startedActivities.contains(activity.toString()) ? 20 : 87) {
                case 87:
                    break;

                default:
                    int temp = callCounter + 41;
                    tempCounter = temp % 128;
                    // The matching activity class returns without being removed, so it stays
                    // counted in startedActivities.
                    switch (activity.getLocalClassName().equals(decodeString(67, 90, 0)) ? 0 : 1) {
                        case 0:
                            return;

                        default:
                            startedActivities.remove(activity.toString());
                            // Zero left means the last visible activity stopped. Unless that was a
                            // configuration change, the background intent is sent and
                            // EventReporter is paused.
                            switch (startedActivities.size() == 0 ? 0 : 1) {
                                case 1:
                                    break;

                                default:
                                    if (!configChanging) {
                                        LocalIntentBroadcaster.getInstance(activity.getApplicationContext()).dispatchIntent(new Intent(LocalEventConsts.EVENT_APP_TO_BACKGROUND));
                                        EventReporter.getInstance().pause();
                                        LogUtils.LogDebug(decodeString(51, 16, 26), decodeString(66, 32, 26));
                                        return;
                                    }
                                    break;
                            }

                            LogUtils.LogDebug(decodeString(51, 16, 26), decodeString(83, 131, 27));
                            return;
                    }
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            // The saved-state bundle is passed along, so it is stored and referenced under key
            // suffix "1".
            broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE, bundle);
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_DESTROYED, null);
        }

        // Rebuilds an obfuscated string from the event byte table.
        private static String decodeString(int firstChar, int offset, int lengthDelta)
        {
            // The length is 43-lengthDelta, so (51, 16, 26) gives 17 bytes and (67, 90, 0) gives
            // 43. The first byte is firstChar+32, and each following byte is the previous value
            // minus a table entry minus 7.
            byte[] array = new byte[43 - lengthDelta];
            int pos = 0;
            int value = firstChar + 32;
            int index = 134 - offset;
            while (true)
            {
                index++;
                array[pos] = (byte)(value);
                if (pos == array.length - 1)
                {
                    break;
                }
                value = value - eventBytes[index] - 7;
                int num = callCounter + 53;
                tempCounter = num % 128;
                pos++;
            }
            // Interned, so repeated calls with the same arguments return the same String instance.
            return new String(array, 0).intern();
        }

    }

    /**
     * Used below API 14. It cannot name or return an activity and only reports whether the app's
     * main process is foreground.
     */
    static final class ProcessForegroundTracker extends ActivityTracker {

        private static final byte[] encodedTable = new byte[]{73, -123, 76, 0, -15, 13, -11, 15, -9, -3};

        /**
         * Private, so only getInstance in the enclosing class creates it.
         */
        private ProcessForegroundTracker() {}

        @Override
        public final Activity getActivity() {
            return null;
        }

        @Override
        public final boolean isInForeground() {
            Context context = EventReporter.getInstance().getContext();
            // The array length, starting value and starting index all follow from this one table
            // entry.
            byte seed = encodedTable[3];
            byte[] lookupBytes = new byte[8 - seed * 4];
            int last = lookupBytes.length - 1;
            int value = 97 - seed * 2;
            int index = 2 - seed * 4;
            int pos = 0;

            // Rebuilds the system service name from the byte table.
            while (true) {
                lookupBytes[pos] = (byte) value;
                index++;
                if (pos == last) {
                    break;
                }
                pos++;
                value = value - encodedTable[index] + 2;
            }

            // Returning false on a null list treats "no process information" as not in the
            // foreground.
            List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context.getSystemService(new String(lookupBytes, 0).intern())).getRunningAppProcesses();
            if (processes == null) {
                return false;
            }

            String packageName = EventReporter.getInstance().getContext().getPackageName();
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = iterator.next();
                // Only the process named exactly after the package counts, so secondary processes
                // with a suffixed name never do.
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && info.processName.equals(packageName)) {
                    return true;
                }
            }
            // Also reached for an empty list.
            return false;
        }

        @Override
        public final String getActivityName() {
            // Always empty, because this tracker never follows activities.
            return "";
        }

    }


}
