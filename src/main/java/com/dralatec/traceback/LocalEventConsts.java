/*
 * Defines the names shared by the SDK's local event bus: intent actions for activity lifecycle,
 * app foreground and background, network state and ad display, click and close, plus the extra
 * keys that events carry. Each action is a full string under the package prefix, so a receiver
 * registered with an IntentFilter on that name gets only that event. IntegrationUtils appends
 * SEPARATOR and an integration key to the three interstitial names, so one filter matches one
 * integration's events.
 */
package com.dralatec.traceback;

/**
 * Names of the local events (intent actions) and of the keys they carry.
 */
public final class LocalEventConsts {
    private LocalEventConsts() {
    }

    /**
     * Lifecycle, app state and network events, posted for the whole app rather than for any one
     * ad.
     */
    public static final String EVENT_ACTIVITY_CREATED = "com.dralatec.traceback.ACTIVITY_CREATED";
    public static final String EVENT_ACTIVITY_STARTED = "com.dralatec.traceback.ACTIVITY_STARTED";
    public static final String EVENT_ACTIVITY_RESUMED = "com.dralatec.traceback.ACTIVITY_RESUMED";
    public static final String EVENT_ACTIVITY_PAUSED = "com.dralatec.traceback.ACTIVITY_PAUSED";
    public static final String EVENT_ACTIVITY_STOPPED = "com.dralatec.traceback.ACTIVITY_STOPPED";
    public static final String EVENT_ACTIVITY_SAVE_INSTANCE_STATE = "com.dralatec.traceback.ACTIVITY_SAVE_INSTANCE_STATE";
    public static final String EVENT_ACTIVITY_DESTROYED = "com.dralatec.traceback.ACTIVITY_DESTROYED";
    public static final String EVENT_APP_TO_FOREGROUND = "com.dralatec.traceback.APP_TO_FOREGROUND";
    public static final String EVENT_APP_TO_BACKGROUND = "com.dralatec.traceback.APP_TO_BACKGROUND";
    public static final String EVENT_NETWORK_CONNECTED = "com.dralatec.traceback.NETWORK_CONNECTED";
    public static final String EVENT_NETWORK_DISCONNECTED = "com.dralatec.traceback.NETWORK_DISCONNECTED";

    /**
     * Ad events.
     */
    public static final String EVENT_START_DISPLAY_TIMER = "com.dralatec.traceback.START_DISPLAY_TIMER";
    public static final String EVENT_AD_DISPLAYED = "com.dralatec.traceback.AD_DISPLAYED";
    public static final String EVENT_AD_DISPLAYED_CANCEL = "com.dralatec.traceback.AD_DISPLAYED_CANCEL";
    public static final String EVENT_AD_CREDITED = "com.dralatec.traceback.AD_CREDITED";
    public static final String EVENT_AD_REWARDED = "com.dralatec.traceback.AD_REWARDED";
    public static final String EVENT_AD_CLICKED = "com.dralatec.traceback.AD_CLICKED";
    public static final String EVENT_CLICK_EXTRA = "com.dralatec.traceback.CLICK_EXTRA";
    public static final String EVENT_AD_CLOSED = "com.dralatec.traceback.AD_CLOSED";
    public static final String EVENT_VIDEO_STARTED = "com.dralatec.traceback.VIDEO_STARTED";
    public static final String EVENT_VIDEO_COMPLETED = "com.dralatec.traceback.VIDEO_COMPLETED";
    public static final String EVENT_BROWSER_DISPLAYED = "com.dralatec.traceback.BROWSER_DISPLAYED";
    public static final String EVENT_BROWSER_CLICKED = "com.dralatec.traceback.BROWSER_CLICKED";
    public static final String EVENT_BROWSER_CLOSED = "com.dralatec.traceback.BROWSER_CLOSED";
    /**
     * These three are used as bases: the posted action is the name plus ":" plus the integration
     * key, for example the displayed name plus ":abc".
     */
    public static final String EVENT_INTERSTITIAL_DISPLAYED = "com.dralatec.traceback.INTERSTITIAL_DISPLAYED";
    public static final String EVENT_INTERSTITIAL_CLICKED = "com.dralatec.traceback.INTERSTITIAL_CLICKED";
    public static final String EVENT_INTERSTITIAL_CLOSED = "com.dralatec.traceback.INTERSTITIAL_CLOSED";

    /**
     * Extra that holds the event's JSON data as a string; BroadcastCallback parses it back and
     * uses an empty object when it is missing or unparsable.
     */
    public static final String EVENT_KEY_USER_INFO = "user_info";
    /**
     * A prefix, not a whole key: LocalEventManager.post adds the param index, giving
     * object_uuid_0, object_uuid_1 and so on. BroadcastCallback reads these keys in order and
     * stops at the first missing index.
     */
    public static final String EVENT_KEY_OBJECT_UUID = "object_uuid_";
    public static final String EVENT_KEY_ACTIVITY = "activity";
    public static final String EVENT_KEY_AD_HASH = "ad_hash";
    public static final String EVENT_KEY_AD_PACKAGE = "ad_package";
    public static final String EVENT_KEY_AD_TYPE = "ad_type";
    /**
     * Set by the wrapped WebView client on the clicked event, holding the URL being navigated to.
     */
    public static final String EVENT_KEY_CLICK_URL = "click_url";
    public static final String EVENT_KEY_DO_NOT_SEND_EVENT = "do_not_send_event";
    public static final String EVENT_KEY_INTEGRATION = "integration";
    public static final String EVENT_KEY_IV = "iv";
    public static final String EVENT_KEY_SIV = "siv";
    public static final String EVENT_KEY_TIMESTAMP = "timestamp";
    public static final String EVENT_KEY_TIME_DISPLAYED = "time_displayed";
    public static final String EVENT_KEY_USE_SAFE_MODE = "use_safe_mode";
}
