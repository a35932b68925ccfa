/*
 * A singleton that starts the SDK once and delivers its events. initialize sets up the context,
 * config, storage, trackers, ad integrations and bus handlers. dispatchEvent builds a payload with
 * name, time, common keys and data, then stores it. sendPending queues a round on one background
 * thread, and each round posts stored events until one fails. The foreground and network-connected
 * events start a new round, and pause stops rounds until the next foreground event. initialize
 * must run before the other methods, because they use the context, store and tracker it creates.
 */
package com.dralatec.traceback.events;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.event.AdEventTracker;
import com.dralatec.traceback.event.StoredEvent;
import com.dralatec.traceback.http.JsonPoster;
import com.dralatec.traceback.http.NetworkStateReceiver;
import com.dralatec.traceback.integrations.chartboost.ChartboostIntegration;
import com.dralatec.traceback.integrations.facebookan.FacebookAdsIntegration;
import com.dralatec.traceback.storage.EventStore;

import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's start, and the delivery of its events to the back end.
 */
public final class EventReporter {
    private static final String TAG = "EventReporter";
    /** Path of the back end's events, after the prefix. */
    public static final String EVENTS_PATH = "/events";
    /**
     * Namespace that EventStore uses for the keys of stored events.
     */
    private static final String EVENTS_NAMESPACE = "traceback_event_";
    /** Most events read from the store for one round of sending. */
    private static final int SEND_BATCH = 100;
    /**
     * Payload keys: event name, time in milliseconds, event data, and the string array of an
     * attribution event.
     */
    private static final String KEY_TYPE = "name";
    private static final String KEY_TIME = "ts";
    private static final String KEY_DATA = "data";
    private static final String KEY_STRINGS = "strings";
    private static final String EVENT_ATTRIBUTION = "attribution";

    /**
     * Created lazily by getInstance.
     */
    private static EventReporter instance;

    /**
     * Null until initialize runs; a non-null value is also what makes later initialize calls
     * return at once.
     */
    private Context context;
    private StoreConfig storage;
    private EventStore eventStore;
    private AdEventTracker adEventTracker;
    /**
     * Has one thread, so queued sending rounds run one at a time, in the order they were queued.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Volatile because bus handlers and pause write it, while the sender thread reads it between
     * posts.
     */
    private volatile boolean paused;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized EventReporter getInstance() {
        if (instance == null) {
            instance = new EventReporter();
        }
        return instance;
    }

    /**
     * Starts the SDK; called by the host app's activity. Later calls do nothing.
     */
    public void initialize(Activity activity, JSONObject config) {
        if (context != null) {
            return;
        }
        // Holds the application context rather than the activity, so the stored context is not
        // tied to that activity's lifetime.
        context = activity.getApplicationContext();
        TraceConfig.getInstance().setConfig(config);
        storage = new StoreConfig(context);
        eventStore = new EventStore(TAG, EVENTS_NAMESPACE, storage);
        // The cast requires the application context to be an Application.
        ActivityTracker.getInstance((Application) context, activity);
        TouchTimeTracker.getInstance().registerActivity(activity);
        adEventTracker = new AdEventTracker();
        adEventTracker.register(context);
        context.registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalEventManager.register(LocalEventConsts.EVENT_APP_TO_FOREGROUND, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                // Clears pause first, so the sendPending below is not skipped.
                paused = false;
                checkInstalledPackages();
                sendPending();
            }
        });
        LocalEventManager.register(LocalEventConsts.EVENT_NETWORK_CONNECTED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                sendPending();
            }
        });
        // Takes the first snapshot of installed apps at startup; the foreground handler refreshes
        // it later.
        checkInstalledPackages();
        AttributionReporter.scheduleReport();
        try {
            // A LinkageError, such as NoClassDefFoundError when an ad SDK is not in the app, is
            // logged at debug level, and startup goes on without that integration.
            ChartboostIntegration.initialize(activity, config);
        } catch (LinkageError e) {
            LogUtils.LogDebug(TAG, "no Chartboost integration: " + e);
        }
        try {
            FacebookAdsIntegration.initialize();
        } catch (LinkageError e) {
            LogUtils.LogDebug(TAG, "no Audience Network integration: " + e);
        }
        // Sends events stored before this start.
        sendPending();
    }

    public Context getContext() {
        return context;
    }

    public StoreConfig getStoreConfig() {
        return storage;
    }

    public void setAdListener(AdListener listener) {
        // Throws NullPointerException if called before initialize, because adEventTracker is still
        // null.
        adEventTracker.setAdListener(listener);
    }

    /**
     * Stores an event and sends what is pending.
     */
    public void dispatchEvent(String type, JSONObject data, JSONObject common) throws JSONException {
        dispatchEvent(type, data, common, true);
    }

    /**
     * Dispatches one event carrying the strings as a JSON array, and sends it at once when now is true.
     */
    public void sendStringList(List<String> strings, boolean now) throws JSONException {
        // With now false, the attribution event stays stored until a later sendPending call.
        dispatchEvent(EVENT_ATTRIBUTION, new JSONObject().put(KEY_STRINGS, new JSONArray(strings)), new JSONObject(), now);
    }

    private void dispatchEvent(String type, JSONObject data, JSONObject common, boolean send) throws JSONException {
        // Example: type "x" at time 1000 with common {"a":1} gives
        // {"name":"x","ts":1000,"a":1,"data":{...}}. Common keys are copied after name and ts, so
        // a common "name" or "ts" replaces them, and data is put last, so it replaces any common
        // "data".
        JSONObject payload = new JSONObject().put(KEY_TYPE, type).put(KEY_TIME, System.currentTimeMillis());
        for (Iterator<String> keys = common.keys(); keys.hasNext(); ) {
            String key = keys.next();
            payload.put(key, common.get(key));
        }
        payload.put(KEY_DATA, data);
        eventStore.addEvent(new StoredEvent(EventStore.wrapEvent(payload), false));
        if (send) {
            sendPending();
        }
    }

    /**
     * Stops sending, not storing, until the app is back in the foreground.
     */
    public void pause() {
        // Checked by sendPending and before each post in sendStored, so a round already running
        // stops before its next event.
        paused = true;
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return the package's first install time, or 0 for a package that is not known.
     */
    public long getFirstInstallTime(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    private void checkInstalledPackages() {
        AdEventTracker.updateInstalledPackages(context.getPackageManager().getInstalledApplications(0));
    }

    /**
     * Sends the stored events, oldest first, on the sending thread.
     */
    void sendPending() {
        // Before initialize there is no store, so there is nothing to send.
        if (eventStore == null || paused) {
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                sendStored();
            }
        });
    }

    /**
     * Posts each stored event and removes it once the back end answers 200. Stops at the first
     * failure, which keeps that event and the rest stored.
     */
    private void sendStored() {
        // Reads at most SEND_BATCH events per round; events beyond that wait for the next
        // sendPending.
        PriorityQueue<StoredEvent> events = eventStore.getEvents(SEND_BATCH);
        // Built on each round, so a prefix changed in TraceConfig takes effect on the next round.
        String url = TraceConfig.getInstance().getPrefix() + EVENTS_PATH;
        StoredEvent event;
        while (events != null && !paused && (event = events.poll()) != null) {
            try {
                HttpResponse response = JsonPoster.postJson(event.getJson(), url);
                int status = response.getStatusLine().getStatusCode();
                // Consumes the body so that the HTTP connection is released before the next post.
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                // Any status other than 200, including other 2xx codes such as 204, keeps this
                // event and the rest and ends the round.
                if (status != HttpStatus.SC_OK) {
                    LogUtils.LogError(TAG, "back end answered " + status + ", events kept");
                    return;
                }
                // An event is removed only after its 200. If a round ends after the post but
                // before this line, the event stays stored and is posted again later.
                eventStore.removeEvent(event);
            } catch (Throwable e) {
                LogUtils.LogError(TAG, "sending failed, events kept: " + e);
                return;
            }
        }
    }
}
