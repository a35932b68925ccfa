/*
 * Turns ad lifecycle events from local event receivers into enriched JSON reports sent through
 * EventReporter, and stores clicks on ads whose package is not installed so a later install can be
 * reported. register() must run first to route each event constant to a handler. Display, click,
 * close and video handlers share per-instance state: the display start time, the set of ads shown
 * but not yet closed, per-ad click counts, a video start count and the last close time. They add
 * device, touch, screen, timing and package fields before reportEvent strips internal keys and
 * dispatches. updateInstalledPackages matches stored clicks against installed apps, reports the
 * delay since each click, then purges entries older than seven days.
 */
package com.dralatec.traceback.event;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.events.TouchTimeTracker;
import com.dralatec.traceback.events.DeviceInfoCollector;
import com.dralatec.traceback.events.EventReporter;
import com.dralatec.traceback.events.ViewFinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event handlers mutate shared instance fields with no locking, so they are expected to run one at
 * a time.
 */
public final class AdEventTracker {
    /**
     * Fixed to 147 by initStrings; every error path ORs it with 0x24 to build the log tag passed
     * to decodeString.
     */
    private static int stringSeed;
    /**
     * Filled once by initStrings in the static initializer; decodeString reads it on every call,
     * so it must exist before any other static member is touched.
     */
    private static byte[] encodedStrings = null;
    /**
     * Seven days in milliseconds (604,800,000); saveEvent adds it to form an expiry, and
     * updateInstalledPackages subtracts it again to recover the click time.
     */
    private static final long EVENT_TTL;
    private AdListener listener;
    /**
     * Baseline for every time-displayed value; reset by startDisplayTimer and by each fullscreen
     * display.
     */
    private long displayStartTime = System.currentTimeMillis();
    /**
     * Starts at 0, so the first close in safe mode always passes the 2000 ms gap check for any
     * real epoch timestamp.
     */
    private long lastClosedTime = 0L;
    /**
     * Hashes of ads displayed and not yet closed; an event without a hash uses the empty string,
     * so all such ads share one entry.
     */
    private HashSet<String> pendingAdHashes = new HashSet<String>();
    /**
     * Set to 0 on display and incremented per click; a click on an ad never displayed starts at 1.
     */
    private HashMap<String, Integer> adClickCounts = new HashMap<String, Integer>();
    /**
     * Restarted only by fullscreen displays, so a banner shown mid-video does not reset it.
     */
    private int videoStartCount = 0;

    static {
        // Runs first so that any decodeString call made during class use finds the table filled.
        initStrings();
        EVENT_TTL = TimeUnit.DAYS.toMillis(7L);
    }

    /**
     * Mutates the caller's object: removes the ad hash and safe-mode flag so they are not sent,
     * and moves the integration and iv values into a separate common object. A caller needing
     * those fields must read them before calling this.
     */
    private static void reportEvent(String eventType, JSONObject data) {
        String adHash = data.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        data.remove(LocalEventConsts.EVENT_KEY_AD_HASH);
        boolean useSafeMode = data.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE, false);
        data.remove(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE);
        try {
            JSONObject commonData = new JSONObject();
            // org.json treats a null value in put as removal, so a missing integration or iv
            // simply leaves the key absent from commonData.
            commonData.put(LocalEventConsts.EVENT_KEY_INTEGRATION, data.remove(LocalEventConsts.EVENT_KEY_INTEGRATION));
            commonData.put(LocalEventConsts.EVENT_KEY_IV, data.remove(LocalEventConsts.EVENT_KEY_IV));
            EventReporter.getInstance().dispatchEvent(eventType, data, commonData);
        } catch (JSONException e) {
            short tag = (short) (stringSeed | 0x24);
            // The event type is appended to the message so a failed build can be traced to its
            // event.
            LogUtils.LogError(decodeString(tag, (byte) (tag & 0x6b), encodedStrings[111]),
                    decodeString((short) 594, (byte) -encodedStrings[386], encodedStrings[329]) + eventType);
        }
    }

    /**
     * Wires thirteen event constants to handlers; receivers for instance methods reach this
     * tracker's state, while the display-cancel, credited and browser receivers call static
     * methods that use none of it.
     */
    public final void register(final Context context) {
        DeviceInfoCollector.registerEventReceiver(
                context,
                LocalEventConsts.EVENT_START_DISPLAY_TIMER,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject params, Object... args) {
                        AdEventTracker.this.startDisplayTimer();
                    }
                }
        );

        DeviceInfoCollector.registerEventReceiver(
                context,
                LocalEventConsts.EVENT_AD_DISPLAYED,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject params, Object... args) {
                        AdEventTracker.this.onAdDisplayed(params);
                    }
                }
        );

        // Cancellation only forwards the payload; it does not remove the ad's hash from the
        // pending set.
        DeviceInfoCollector.registerEventReceiver(
                context,
                LocalEventConsts.EVENT_AD_DISPLAYED_CANCEL,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject params, Object... args) {
                        AdEventTracker.onAdDisplayCancelled(params);
                    }
                }
        );

        DeviceInfoCollector.registerEventReceiver(
                context,
                LocalEventConsts.EVENT_AD_CREDITED,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject params, Object... args) {
                        AdEventTracker.onAdCredited(params);
                    }
                }
        );

        DeviceInfoCollector.registerEventReceiver(
                context,
                LocalEventConsts.EVENT_AD_REWARDED,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject params, Object... args) {
                        AdEventTracker.this.onAdRewarded(params);
                    }
                }
        );

        DeviceInfoCollector.registerEventReceiver(
                context,
                LocalEventConsts.EVENT_AD_CLICKED,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject params, Object... args) {
                        AdEventTracker.this.onAdClicked(params);
                    }
                }
        );

        DeviceInfoCollector.registerEventReceiver(
                context,
                LocalEventConsts.EVENT_CLICK_EXTRA,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject params, Object... args) {
                        AdEventTracker.this.onClickExtra(params);
                    }
                }
        );

        DeviceInfoCollector.registerEventReceiver(
                context,
                LocalEventConsts.EVENT_AD_CLOSED,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject params, Object... args) {
                        AdEventTracker.this.onAdClosed(params);
                    }
                }
        );

        DeviceInfoCollector.registerEventReceiver(
                context,
                LocalEventConsts.EVENT_VIDEO_STARTED,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject params, Object... args) {
                        AdEventTracker.this.onVideoStarted(params);
                    }
                }
        );

        DeviceInfoCollector.registerEventReceiver(
                context,
                LocalEventConsts.EVENT_VIDEO_COMPLETED,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject params, Object... args) {
                        AdEventTracker.this.onVideoCompleted(params);
                    }
                }
        );

        DeviceInfoCollector.registerEventReceiver(
                context,
                LocalEventConsts.EVENT_BROWSER_DISPLAYED,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject params, Object... args) {
                        AdEventTracker.onBrowserDisplayed(params);
                    }
                }
        );

        DeviceInfoCollector.registerEventReceiver(
                context,
                LocalEventConsts.EVENT_BROWSER_CLICKED,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject params, Object... args) {
                        AdEventTracker.onBrowserClicked(params);
                    }
                }
        );

        DeviceInfoCollector.registerEventReceiver(
                context,
                LocalEventConsts.EVENT_BROWSER_CLOSED,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject params, Object... args) {
                        AdEventTracker.onBrowserClosed(params);
                    }
                }
        );
    }

    public final void setAdListener(AdListener adListener) {
        // Passing null turns callbacks off, since both call sites check for null.
        listener = adListener;
    }

    public final void startDisplayTimer() {
        // Uses the wall clock rather than an event timestamp, unlike the fullscreen reset in
        // onAdDisplayed.
        displayStartTime = System.currentTimeMillis();
    }

    /**
     * Marks an ad as on screen, resets its click count, adds device data and reports it. A
     * fullscreen ad whose hash is already pending returns before any state changes, while banners
     * and natives are reported on every display.
     */
    public final void onAdDisplayed(JSONObject data) {
        String adHash = data.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        data.remove(LocalEventConsts.EVENT_KEY_AD_HASH);
        // Any incoming time-displayed value is dropped so a display event never carries one.
        data.remove(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED);
        int adType = data.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE);

        // A fullscreen ad already on screen is not reported twice
        if (pendingAdHashes.contains(adHash)) {
            Advertising.AdType shownType = Advertising.AdType.fromInt(adType);
            if (shownType != Advertising.AdType.BANNER && shownType != Advertising.AdType.NATIVE) {
                return;
            }
        }

        // Restarts counting so the first click after this display becomes 1.
        adClickCounts.put(adHash, 0);
        Advertising.AdType type = Advertising.AdType.fromInt(adType);

        boolean fullscreen = true;

        if (type == Advertising.AdType.BANNER || type == Advertising.AdType.NATIVE) {
            fullscreen = false;
        }

        if (fullscreen) {
            // Only fullscreen ads move the timer, using the event's timestamp or now; banners and
            // natives keep the previous fullscreen baseline.
            displayStartTime = data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            videoStartCount = 0;
        }

        // Add to pending hashes
        pendingAdHashes.add(adHash);

        // Put touch and screen data
        putDeviceData(data);

        // If do not send event, return
        if (data.has(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT)) {
            // The hash is already pending and the timer already set, so suppressed displays still
            // pair with later clicks and closes.
            return;
        }

        // Call listener
        if (listener != null) {
            // Integration is read here because reportEvent removes it from data.
            listener.adDisplayed(data.optString(LocalEventConsts.EVENT_KEY_INTEGRATION), Advertising.AdType.fromInt(adType));
        }

        reportEvent(decodeString((short) 342, encodedStrings[381], (byte) -encodedStrings[407]), data);
    }

    /**
     * Forwards the payload as received, with no timing or device fields added.
     */
    public static void onAdDisplayCancelled(JSONObject data) {
        byte start = encodedStrings[381];
        reportEvent(decodeString((short) 461, start, (byte) (start | 9)), data);
    }

    /**
     * Forwarded unchanged, like a cancelled display.
     */
    public static void onAdCredited(JSONObject data) {
        reportEvent(decodeString((short) 270, encodedStrings[381], 39), data);
    }

    public final void onAdRewarded(JSONObject data) {
        // Example: display started at 10,000 and the reward timestamp is 40,000, so a time
        // displayed of 30,000 is added unless one is already present.
        putTimeDisplayed(data);
        reportEvent(decodeString((short) 190, encodedStrings[381], 39), data);
    }

    /**
     * Follows the click path for the package and time-displayed fields, but neither counts clicks,
     * adds device data nor synthesizes a display.
     */
    public final void onClickExtra(JSONObject data) {
        putPackageName(data);

        try {
            // A missing ad type makes getInt throw, which is logged; the event is still reported,
            // without time displayed.
            Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean fullscreen = adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE;

            if (!data.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && fullscreen) {
                data.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                        data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }
        } catch (JSONException e) {
            short tag = (short) (stringSeed | 0x24);
            LogUtils.LogError(decodeString(tag, (byte) (tag & 0x6b), encodedStrings[111]),
                    decodeString(encodedStrings[381], (byte) -encodedStrings[386], encodedStrings[19]));
        }

        reportEvent(decodeString((short) (stringSeed | 0x124), encodedStrings[296], 39), data);
    }

    public final void onAdClicked(JSONObject data) {
        // Cloned before the hash is removed, so a synthetic display built from the clone still
        // sees the ad's hash.
        JSONObject cloneData = DeviceInfoCollector.cloneJson(data);
        String adHash = data.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        data.remove(LocalEventConsts.EVENT_KEY_AD_HASH);

        // Example: after a display sets 0, the first click stores 1 and the second stores 2.
        Integer clickCount = adClickCounts.get(adHash);
        if (clickCount != null) {
            clickCount += 1;
            adClickCounts.put(adHash, clickCount);
        } else {
            adClickCounts.put(adHash, 1);
        }

        putPackageName(data);

        boolean fullscreen = false;
        try {
            // getInt throws when the ad type is missing. The catch then skips the time-displayed,
            // click-count and device fields, and fullscreen stays false, so no display is
            // synthesized.
            Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            fullscreen = adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE;

            if (!data.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && fullscreen) {
                data.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                        data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }

            // Repeated clicks on the same ad carry the click count
            if (adClickCounts.get(adHash) > 1) {
                // Added only from the second click on, under a key built by decodeString.
                data.put(decodeString((short) 397, encodedStrings[296], encodedStrings[111]), adClickCounts.get(adHash));
            }

            putDeviceData(data);
        } catch (JSONException e) {
            short tag = (short) (stringSeed | 0x24);
            LogUtils.LogError(decodeString(tag, (byte) (tag & 0x6b), encodedStrings[111]),
                    decodeString((short) 200, (byte) -encodedStrings[386], encodedStrings[77]));
        }

        // Read before reportEvent strips the flag.
        boolean useSafeMode = data.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE, false);
        // The synthetic display resets this hash's count to 0 and marks it pending, so the next
        // click on it counts as 1 again.
        if (useSafeMode && fullscreen && !pendingAdHashes.contains(adHash)) {
            // In safe mode a click on a fullscreen ad not yet seen as displayed reports its display
            onAdDisplayed(cloneData);
        }

        reportEvent(decodeString((short) 585, encodedStrings[381], (byte) -encodedStrings[13]), data);
    }

    /**
     * Fills the ad package from the click URL when absent, then either flags the package as
     * installed or stores a copy of the event for later install matching. The copy is taken after
     * the package field is added, so the stored event carries it.
     */
    private static void putPackageName(JSONObject data) {
        if (data.has(LocalEventConsts.EVENT_KEY_CLICK_URL) && !data.has(LocalEventConsts.EVENT_KEY_AD_PACKAGE)) {
            try {
                data.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE,
                        IntegrationUtils.extractPackageNameFromString(data.optString(LocalEventConsts.EVENT_KEY_CLICK_URL)));
            } catch (JSONException e) {
                short tag = (short) (stringSeed | 0x24);
                LogUtils.LogError(decodeString(tag, (byte) (tag & 0x6b), encodedStrings[111]),
                        decodeString((short) 308, (byte) -encodedStrings[416], encodedStrings[25]) + e.getLocalizedMessage());
            }
        }

        // The null fallback lets TextUtils.isEmpty skip both an absent and an empty package.
        String adPackage = data.optString(LocalEventConsts.EVENT_KEY_AD_PACKAGE, null);

        if (!TextUtils.isEmpty(adPackage)) {
            if (EventReporter.getInstance().isPackageInstalled(adPackage)) {
                try {
                    data.put(decodeString((short) 288, encodedStrings[37], (byte) (encodedStrings[111] - 1)), true);
                } catch (JSONException e) {
                    short tag = (short) (stringSeed | 0x24);
                    LogUtils.LogError(decodeString(tag, (byte) (tag & 0x6b), encodedStrings[111]),
                            decodeString((short) 491, (byte) -encodedStrings[416], encodedStrings[4]) + e.getLocalizedMessage());
                }
            } else {
                // Kept until the package gets installed or the entry expires
                saveEvent(adPackage, DeviceInfoCollector.cloneJson(data));
            }
        }
    }

    /**
     * Touch and screen fields sit in separate try blocks, so a failed touch field still lets
     * screen metrics be added.
     */
    private static void putDeviceData(JSONObject data) {
        try {
            data.put(decodeString((short) 280, encodedStrings[329], (byte) (encodedStrings[111] - 1)),
                    TouchTimeTracker.getInstance().getTouchInfo());
        } catch (JSONException e) {
            short tag = (short) (stringSeed | 0x24);
            LogUtils.LogError(decodeString(tag, (byte) (tag & 0x6b), encodedStrings[111]),
                    decodeString((short) 531, (byte) -encodedStrings[416], (byte) (encodedStrings[200] + 1)) + e.getLocalizedMessage());
        }

        putScreenMetrics(data);
    }

    private static void putScreenMetrics(JSONObject data) {
        try {
            JSONObject screenSize = new JSONObject();
            DisplayMetrics metrics = new DisplayMetrics();
            // Measures the default display of the window manager held by ViewFinder, in pixels.
            ViewFinder.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            byte start = encodedStrings[19];
            // Width and height go into a nested object, which is then stored under a single key on
            // data.
            screenSize.put(decodeString((short) 397, start, (byte) (start | 0x31)), metrics.widthPixels);
            screenSize.put(decodeString((short) 397, encodedStrings[25], (byte) (encodedStrings[12] + 1)), metrics.heightPixels);
            data.put(decodeString((short) 528, encodedStrings[14], encodedStrings[173]), screenSize);
        } catch (JSONException e) {
            short tag = (short) (stringSeed | 0x24);
            LogUtils.LogError(decodeString(tag, (byte) (tag & 0x6b), encodedStrings[111]),
                    decodeString((short) 353, (byte) -encodedStrings[416], encodedStrings[200]) + e.getLocalizedMessage());
        }
    }

    private static void saveEvent(String packageName, JSONObject data) {
        // Example: click timestamp 1,000,000 gives an expiry of 605,800,000.
        Long expiryTime = data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) + EVENT_TTL;

        try {
            data.put(decodeString((short) 404, encodedStrings[47], (byte) (encodedStrings[111] - 1)), expiryTime);
            // Keeps the original click timestamp beside the expiry inside the stored event.
            data.put(decodeString((short) 120, encodedStrings[296], encodedStrings[559]),
                    data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()));
        } catch (JSONException e) {
            short tag = (short) (stringSeed | 0x24);
            LogUtils.LogError(decodeString(tag, (byte) (tag & 0x6b), encodedStrings[111]),
                    decodeString((short) 642, (byte) -encodedStrings[416], encodedStrings[4]) + e.getLocalizedMessage());
        }

        // Stored as a string under the package's cache key, the same form updateInstalledPackages
        // looks up.
        EventReporter.getInstance().getStoreConfig().save(cacheKey(packageName), data.toString());
    }

    /**
     * Reports a close with time displayed and device data, then releases the ad's hash and records
     * the close time for the next safe-mode gap check.
     */
    public final void onAdClosed(JSONObject data) {
        JSONObject cloneData = DeviceInfoCollector.cloneJson(data);
        String adHash = data.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        data.remove(LocalEventConsts.EVENT_KEY_AD_HASH);

        boolean useSafeMode = data.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE, false);

        if (useSafeMode) {
            // In safe mode, a close whose display was never seen gets a synthetic display, unless
            // it comes within 2000 ms of the previous close. The clone is taken before the hash is
            // removed, so the close below releases the hash that the synthetic display holds.
            if (!pendingAdHashes.contains(adHash)) {
                long timestamp = data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                // Example: previous close at 50,000 and this one at 51,500 is a 1,500 ms gap, so
                // no display is synthesized; at 52,500 the gap is 2,500 and one is.
                if (timestamp - lastClosedTime > 2000L) {
                    // The display was missed, report it before the close
                    onAdDisplayed(cloneData);
                }
            }
        }

        // After a synthetic fullscreen display the timer equals this close's timestamp, so time
        // displayed becomes 0 when the event carries a timestamp.
        putTimeDisplayed(data);
        putDeviceData(data);

        if (listener != null) {
            // Called before reportEvent, which removes the integration field this reads.
            listener.adClosed(data.optString(LocalEventConsts.EVENT_KEY_INTEGRATION), Advertising.AdType.fromInt(data.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE)));
        }

        reportEvent(decodeString((short) 262, encodedStrings[381], (byte) (encodedStrings[111] - 1)), data);

        // Done after reporting so the hash stays pending while the close is handled.
        pendingAdHashes.remove(adHash);
        // Falls back to now when the close has no timestamp, which still spaces out the next gap
        // check.
        lastClosedTime = data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Counts starts since the last fullscreen display; both branches report the same event, but
     * only from the second start on is the count attached. Example: first start sends no count,
     * second sends 2.
     */
    public final void onVideoStarted(JSONObject data) {
        videoStartCount += 1;

        if (videoStartCount > 1) {
            putVideoStartCount(data);
            putTimeDisplayed(data);
            reportEvent(decodeString((short) 449, encodedStrings[77], encodedStrings[7]), data);
        } else {
            putTimeDisplayed(data);
            reportEvent(decodeString((short) 449, encodedStrings[77], encodedStrings[7]), data);
        }
    }

    public final void onVideoCompleted(JSONObject data) {
        // Completion leaves the counter unchanged and attaches it only when more than one start
        // has occurred.
        if (videoStartCount > 1) {
            putVideoStartCount(data);
        }

        putTimeDisplayed(data);
        byte start = encodedStrings[77];
        reportEvent(decodeString((short) 248, start, (byte) (start | 0x22)), data);
    }

    /**
     * Browser handlers are static and use no display timer or pending-ad state.
     */
    public static void onBrowserDisplayed(JSONObject data) {
        putDeviceData(data);
        reportEvent(decodeString((short) (stringSeed | 0x14c), encodedStrings[37], encodedStrings[7]), data);
    }

    public static void onBrowserClicked(JSONObject data) {
        // A browser click goes through the same package check as an ad click, so it may also be
        // stored for install matching.
        putPackageName(data);
        putDeviceData(data);
        reportEvent(decodeString((short) 632, encodedStrings[37], 39), data);
    }

    public static void onBrowserClosed(JSONObject data) {
        putDeviceData(data);
        reportEvent(decodeString(encodedStrings[70], encodedStrings[37], (byte) -encodedStrings[13]), data);
    }

    private void putVideoStartCount(JSONObject data) {
        try {
            // Writes the current start count; callers invoke it only when the count exceeds 1.
            data.put(decodeString((short) 433, encodedStrings[77], (byte) -encodedStrings[27]), videoStartCount);
        } catch (JSONException e) {
            short tag = (short) (stringSeed | 0x24);
            LogUtils.LogError(decodeString(tag, (byte) (tag & 0x6b), encodedStrings[111]),
                    decodeString((short) 556, (byte) -encodedStrings[416], encodedStrings[296]) + e.getLocalizedMessage());
        }
    }

    /**
     * Loads stored click events, and for each installed package with an entry, removes that entry
     * and reports the delay since the click. The entry is deleted before parsing, so a malformed
     * one is logged and lost. Expired entries are purged once after the loop.
     */
    public static void updateInstalledPackages(List<ApplicationInfo> installedPackages) {
        Map<String, String> storedEvents = EventReporter.getInstance().getStoreConfig().load(
                cacheKey(decodeString((short) 170, (byte) -encodedStrings[333], (byte) (encodedStrings[12] + 1))));

        for (ApplicationInfo appInfo : installedPackages) {
            if (!storedEvents.containsKey(cacheKey(appInfo.packageName))) {
                continue;
            }

            String eventJson = storedEvents.get(cacheKey(appInfo.packageName));
            EventReporter.getInstance().getStoreConfig().remove(cacheKey(appInfo.packageName));
            long installTime = EventReporter.getInstance().getFirstInstallTime(appInfo.packageName);
            JSONObject eventData = null;

            try {
                eventData = new JSONObject(eventJson);

                if (installTime > 0L) {
                    // Expiry minus TTL restores the click timestamp. Example: click 1,000,000 and
                    // install 1,060,000 give 60,000.
                    long clickTime = eventData.getLong(decodeString((short) 404, encodedStrings[47], (byte) (encodedStrings[111] - 1))) - EVENT_TTL;
                    long timeToInstall = installTime - clickTime;
                    eventData.put(decodeString((short) 170, encodedStrings[46], encodedStrings[2]), timeToInstall);
                } else {
                    // With no install time above 0, the elapsed time from click to now is reported
                    // under a different key instead.
                    short keyOffset = encodedStrings[36];
                    byte keyStart = encodedStrings[46];
                    long clickTime = eventData.getLong(decodeString((short) 404, encodedStrings[47], (byte) (encodedStrings[111] - 1))) - EVENT_TTL;
                    long timeToClick = System.currentTimeMillis() - clickTime;
                    eventData.put(decodeString(keyOffset, keyStart, (byte) (keyStart | 0x20)), timeToClick);
                }

                // The expiry is internal and is removed before the event is sent.
                eventData.remove(decodeString((short) 404, encodedStrings[47], (byte) (encodedStrings[111] - 1)));
                reportEvent(decodeString((short) 296, encodedStrings[381], encodedStrings[7]), eventData);
            } catch (JSONException e) {
                short tag = (short) (stringSeed | 0x24);
                LogUtils.LogError(decodeString(tag, (byte) (tag & 0x6b), encodedStrings[111]),
                        decodeString(encodedStrings[0], (byte) -encodedStrings[416], encodedStrings[77]) + e.getLocalizedMessage());
            }
        }

        purgeExpiredEntries();
    }

    /**
     * Removes each stored entry whose expiry has passed. An entry with no expiry reads as 0 and is
     * always removed; one that fails to parse is logged and kept.
     */
    private static void purgeExpiredEntries() {
        Map<String, String> storedEvents = EventReporter.getInstance().getStoreConfig().load(
                cacheKey(decodeString((short) 170, (byte) -encodedStrings[333], (byte) (encodedStrings[12] + 1))));

        for (String key : storedEvents.keySet()) {
            try {
                JSONObject eventData = new JSONObject(storedEvents.get(key));
                if (System.currentTimeMillis() > eventData.optLong(decodeString((short) 404, encodedStrings[47], (byte) (encodedStrings[111] - 1)))) {
                    EventReporter.getInstance().getStoreConfig().remove(key);
                }
            } catch (JSONException e) {
                short tag = (short) (stringSeed | 0x24);
                LogUtils.LogError(decodeString(tag, (byte) (tag & 0x6b), encodedStrings[111]),
                        decodeString((short) (encodedStrings[32] - 1), (byte) -encodedStrings[416], encodedStrings[19]) + e.getLocalizedMessage());
            }
        }
    }

    private void putTimeDisplayed(JSONObject data) {
        try {
            // An existing value is kept, so a caller or earlier step can supply its own.
            if (!data.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                data.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                        data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }
        } catch (JSONException e) {
            short tag = (short) (stringSeed | 0x24);
            LogUtils.LogError(decodeString(tag, (byte) (tag & 0x6b), encodedStrings[111]),
                    decodeString((short) 412, (byte) -encodedStrings[416], encodedStrings[7]) + LocalEventConsts.EVENT_KEY_TIME_DISPLAYED
                    + decodeString((short) 424, 87, (byte) -encodedStrings[13]) + e.getLocalizedMessage());
        }
    }

    /**
     * Prepends a fixed decoded prefix, so store keys for saving, lookup and removal all share one
     * form.
     */
    private static String cacheKey(String packageName) {
        byte start = encodedStrings[381];
        return decodeString((short) 379, start, (byte) (start | 9)) + packageName;
    }

    private static void initStrings() {
        // Difference-encoded bytes read only through decodeString.
        encodedStrings = new byte[]{122, -74, 36, 28, 12, -3, 9, 37, -36, -13, 16, -12, 48, -40, 4, 7, -7, -18, 9, 0, 4, -3, -8,
                -2, -3, 15, 2, -43, -5, 10, 9, -9, 72, -76, 85, -79, -1, 14, -10, 16, -16, 14, 70, -68, -18, 5, 3, 18,
                66, -72, -4, 9, -8, 80, -69, -8, -2, 83, -68, -16, 18, -8, -5, 59, 27, -66, -8, 4, 7, -7, 13, -5, -18,
                5, 3, 18, -44, 1, 4, -2, 83, -66, -14, 14, 5, -18, 12, -4, 8, 72, -73, -8, 5, 2, 79, -78, 14, -7, 6, 3,
                -16, 85, -69, -11, 4, 3, 78, -84, 3, 15, -12, 42, -36, 9, -8, 80, -82, 0, 3, 10, -4, 8, -11, 58, 27,
                -16, 2, -44, 1, 4, -2, 83, -66, -14, 14, 5, -18, 12, -4, 8, 72, -73, -8, 5, 2, 79, -78, 14, -7, 6, 3,
                -16, 85, -69, -11, 4, 3, 78, -84, 3, 15, -12, 42, -36, 9, -8, 80, -82, 0, 3, 10, -4, 8, 46, 27, 12, -3,
                9, 37, -36, -13, 16, -12, 48, -40, 4, 7, -7, -16, -6, 8, -10, 2, -2, -1, -2, 6, -18, 14, -17, 23, -16,
                15, 0, 2, -43, -5, 10, 9, -9, 72, -76, 85, -79, -1, 14, -10, 16, -16, 14, 70, -68, -18, 5, 3, 18, 66,
                -72, -4, 9, -8, 80, -69, -8, -2, 83, -68, -16, 18, -8, -5, 59, 27, -64, -2, 6, -3, -8, 4, 7, -7, 7, 2,
                14, 6, 0, -9, 17, -3, -11, 3, -2, 5, 8, -14, 16, 2, -2, 6, -3, -8, -2, -3, 15, 2, -2, 6, -3, -14, 14, 2,
                -4, -10, 16, 2, 12, -17, 0, 33, -26, -5, 19, -4, -4, -4, 0, 20, -10, 1, 8, 2, -14, 1, 18, -9, -4, -4, 0,
                20, -10, 1, 8, 2, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -79, 16, -1, -7, 11, -5, 3, 70, -77, 14,
                -11, 9, 70, -83, 6, 80, -73, -8, 5, 2, 53, 27, -2, 6, -4, -4, -9, 4, 5, 12, -23, 21, 2, -44, 1, 4, -2,
                83, -82, 15, -14, 1, 12, -4, 8, 72, -82, 17, -14, 14, 1, -8, 79, -82, 11, -16, 22, 44, 27, -2, 55, -52,
                -8, 4, 7, -7, 7, 2, 55, -65, 16, -1, -7, 11, -5, 3, 56, -8, 4, 7, -7, 30, -38, 9, -18, 9, 8, -8, 14,
                -13, 51, -50, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -83, 6, 80, -73, -8, 5, 2, 53, 27, 14, 5,
                -17, 42, -38, 9, -8, 4, 7, -7, 13, -5, -18, 5, 3, 18, 14, 6, 0, -9, 17, -19, 0, 20, -16, -1, 16, 2, -2,
                6, -4, -4, -9, 4, 5, 12, -23, 21, 2, 6, -3, 3, -12, 12, -1, -6, 9, 0, 4, -4, -4, -9, 4, 5, 12, -23, 21,
                2, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -72, -4, -4, 0, 20, -10, 1, 8, 2, 69, -69, -2, 5, -6,
                9, 69, -83, 6, 80, -73, -8, 5, 2, 53, 27, 11, -16, 22, -44, 1, 4, -2, 83, -82, 15, -14, 1, 12, -4, 8,
                72, -75, 12, -17, 0, 85, -83, 6, -5, 19, -4, 47, 27, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -85,
                14, 5, -17, 42, -38, 9, 78, -83, 6, 80, -73, -8, 5, 2, 53, 27, -2, 6, -3, -8, 4, 7, -7, 7, 2, -43, -5,
                10, 9, -9, 72, -76, 85, -79, -1, 14, -10, 16, -16, 14, 70, -68, -16, 18, -8, -5, 85, -72, -4, 9, -8, 80,
                -69, -8, -2, 83, -68, -16, 18, -8, -5, 59, 27, 9, 0, 4, -3, -8, 4, 7, -7, 7, 2, -44, 1, 4, -2, 83, -64,
                -2, 1, -4, -4, 8, 72, -68, -18, 9, 8, -8, 14, -13, 51, -50, 85, -83, 6, 80, -66, -8, 4, 7, -7, 76, -73,
                -8, 5, 2, 53, 27};
        stringSeed = 147;
    }

    // Rebuilds a string from the difference-encoded table
    private static String decodeString(short offset, int start, int lengthKey) {
        byte[] table = encodedStrings;
        int index = offset + 4;
        // lengthKey 49 returns one byte without reading the table; 50 yields an empty array and
        // the first write throws, and higher values fail at allocation.
        int length = 50 - lengthKey;
        byte[] chars = new byte[length];
        int value = 119 - start;
        int pos = 0;
        while (true) {
            index++;
            int next = pos + 1;
            // The cast wraps each value modulo 256.
            chars[pos] = (byte) value;
            if (next == length) {
                // The high-byte constructor with 0 maps each byte, taken as unsigned, to a char
                // from 0 to 255; intern returns the shared instance for equal strings.
                return new String(chars, 0).intern();
            }
            // Reads table entries up to offset + 4 + length - 1, which must stay inside the table.
            value = value - table[index] + 1;
            pos = next;
        }
    }
}
