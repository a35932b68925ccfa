/*
 * Hooks the Chartboost SDK so that interstitial, more-apps and rewarded-video callbacks become
 * local events, while each overridden callback still reaches the delegate the app had set.
 * initialize stores the application context, subscribes to activity-start and layout-change
 * signals, and runs DelegateTimer. Each of these calls setTracebackDelegate, which uses reflection
 * to check that a Chartboost object can be found and then wraps the current delegate in a
 * DelegateForwarder. The forwarder's display, click, dismiss and completion callbacks build a JSON
 * payload through buildAdData and post it with LocalEventManager; for interstitials, parseAdInfo
 * first pulls extra details out of Chartboost's internal objects. A lazily created singleton holds
 * the shared state: the showing flag, the last parsed ad details and the cached delegate class
 * name. Keys, tags and messages are rebuilt at run time from byte arrays by decodeString and
 * decodeLogString.
 */
package com.dralatec.traceback.integrations.chartboost;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.chartboost.sdk.CBImpressionActivity;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class should be in charge of all the Chartboost library inner-works like getting
 * all the relevant data from the library.
 */
public class ChartboostIntegration {

    /**
     * Set by every display callback and cleared by the matching dismiss. One flag covers all three
     * ad types, so a dismiss posts a closed event only when a display was seen after the last
     * dismiss.
     */
    private boolean adShowing;
    /**
     * Extra interstitial details written by parseAdInfo and merged by buildAdData into
     * interstitial events only. It is replaced only when a response with status 200 is parsed, so
     * otherwise it keeps the values from an earlier display.
     */
    private JSONObject adData;
    /**
     * Cached once found, either in shared preferences or in the mediation class. While it is null,
     * every setTracebackDelegate call looks it up again.
     */
    private String delegateClassName;

    /**
     * Application context, set only by the first initialize. setTracebackDelegate reads shared
     * preferences through it, so it must be set before that lookup is reached.
     */
    private Context context;

    /**
     * Single shared instance. initialize also treats a null value here as the sign that listeners
     * have not been registered yet.
     */
    private static ChartboostIntegration instance;
    /**
     * Synchronized lazy creation, so callbacks on any thread get the same object. The fields it
     * holds are read and written without further locking.
     */
    private static synchronized ChartboostIntegration getInstance() {
        if (instance == null) {
            instance = new ChartboostIntegration();
        }

        return instance;
    }

    /**
     * The activity must be non-null and have a window, because its application context and decor
     * view are both taken here.
     */
    public static void initialize(Activity activity, JSONObject config) {

        // Only the first call registers listeners. The getInstance call on the next line creates
        // the instance, so later calls skip this block.
        if (instance == null) {
            ChartboostIntegration.getInstance().context = activity.getApplicationContext();

            // Each activity start retries the hook with force set. This also re-wraps a delegate
            // that the app set after the last hook.
            LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_STARTED, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... params) {
                    getInstance().setTracebackDelegate(true);
                }
            });

            // View.OnLayoutChangeListener exists only from API 11. On older devices, only the
            // activity-start event and the timer drive the hook.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Fires on every layout pass of this window. Once the forwarder is in place, each
                // call still runs the reflection probes but finds nothing to wrap, unless the
                // delegate was replaced in the meantime.
                activity.getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        getInstance().setTracebackDelegate(true);
                    }
                });
            }
        }

        // The first attempt runs on the calling thread; only retries go through the main-thread
        // handler. A later initialize skips registration but restarts the chain from the current
        // retryDelayMs, which is never reset.
        delegateTimer.run();
    }

    /**
     * Bound to the main looper, so every delayed retry of delegateTimer runs on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by all runs of delegateTimer. It is doubled after each scheduled retry.
     */
    private static int retryDelayMs = 200;
    /**
     * A single Runnable instance, so postDelayed schedules the same object on every retry.
     */
    private static Runnable delegateTimer = new DelegateTimer();

    /**
     * Retries hooking the Chartboost delegate with a growing delay and forces the hook
     * once the delay limit is reached.
     */
    private static final class DelegateTimer implements Runnable {
        /**
         * Source bytes for decodeLogString. Entries 33 and 38 are also read as seeds in run, so
         * editing them changes both the length and the content of the decoded text.
         */
        private static final byte[] encodedLogStrings = {95, -57, 71, -112, 46, 8, -10, 11, 10, -2, -66, 40, 42, -2,
                22, 7, -13, 18, 5, 9, 6, -79, 78, 10, 11, -10, 7, 16, -12, 24, -6, 11, 4, 1, 5, 3, 4, -6, -28, 57, 35,
                -12, 7, 7, 2, 4, 7, 13, -35, 42, -2, 22, 7, -13, 18, 5, 9, 6};

        @Override
        public void run() {
            // A true result ends the chain. A false result schedules another try without forcing,
            // because while force is false a missing delegate is never wrapped.
            switch (!getInstance().setTracebackDelegate(false) ? 9 : 22) {
                case 22:
                    break;
                default:
                    // Retries are scheduled after 200, 400, 800, 1600 and 3200 ms. The delay then
                    // stands at 6400, so the sixth failed run, about 6200 ms after the first,
                    // takes the else branch.
                    if (retryDelayMs < 5000) {
                        mainHandler.postDelayed(this, retryDelayMs);
                        // Because the delay is never reset, a later initialize that starts from
                        // 6400 forces the hook on its first failure.
                        retryDelayMs <<= 1;
                    } else {
                        // The tag and message come from this class's own table, not from
                        // encodedStrings.
                        byte tagSeed = (byte) (encodedLogStrings[33] - 1);
                        String tag = decodeLogString(tagSeed, tagSeed, (byte) -encodedLogStrings[38]).intern();
                        byte messageSeed = encodedLogStrings[33];
                        LogUtils.LogDebug(tag, decodeLogString(messageSeed, messageSeed, (byte) -messageSeed).intern());
                        // Forcing installs a forwarder around an empty delegate when none exists.
                        // No further retry is posted after this.
                        getInstance().setTracebackDelegate(true);
                    }
                    break;
            }
        }

        /**
         * Produces lengthSeed*4+26 bytes. The first byte is 83-valueSeed*13, and each later byte k
         * adds table[offset+4+k]-5 to the byte before it. For example, lengthSeed 1 gives 30 bytes
         * and reads entries offset+5 to offset+33, so offset+length+3 must stay inside the table.
         */
        private static String decodeLogString(int valueSeed, byte lengthSeed, short offset) {
            final byte[] bytes = encodedLogStrings;
            final int length = lengthSeed * 4 + 26;
            final byte[] array = new byte[length];
            int value = 83 - valueSeed * 13;
            int index = offset + 4;
            int i = 0;
            while (true) {
                index++;
                array[i] = (byte) value;
                if (i == length - 1) {
                    // With a high byte of 0, this String constructor maps each byte to the char of
                    // its unsigned value.
                    return new String(array, 0);
                }
                i++;
                value = value + bytes[index] - 5;
            }
        }
    }

    /**
     * This function hooks the Chartboost delegate.
     * @param force true to hook even when no Chartboost delegate has been set yet.
     * @return true if the current Chartboost delegate is a DelegateForwarder.
     */
    public boolean setTracebackDelegate(boolean force) {

        // The && stops at the first probe that finds an object, so the letter-by-letter class
        // scans run only when Chartboost's own static field is empty. Only when all three probes
        // are null does the method give up.
        switch ((getChartboostInstance() == null && findChartboostFieldValue() == null &&
                findImpressionActivityFieldValue() == null) ? 1 : 0) {
            case 1:
                return false;
            default:
                break;
        }

        // With no delegate, hooking waits for force. An existing delegate is wrapped unless it is
        // already a forwarder, which keeps repeated calls from nesting forwarders.
        boolean shouldHook;
        if (Chartboost.getDelegate() == null) {
            shouldHook = force;
        } else {
            shouldHook = !(Chartboost.getDelegate() instanceof DelegateForwarder);
        }

        switch (shouldHook ? 1 : 0) {
            case 1:
                // The forwarder receives the current delegate, which may be null when force is
                // set; its constructor substitutes an empty one.
                LogUtils.LogDebug(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                        decodeString((short) 176, encodedStrings[72], (byte) (stringSeed | 0x21)));
                // hook the Chartboost delegate
                Chartboost.setDelegate(new DelegateForwarder(Chartboost.getDelegate()));
                // post event to start delayed display (ad opened) timer
                LocalEventManager.post(LocalEventConsts.EVENT_START_DISPLAY_TIMER, new JSONObject());
                break;
        }

        // The class-name lookup runs whether or not a hook happened above, and is skipped once a
        // value is cached.
        switch (delegateClassName != null ? 0 : 1) {
            case 1:
                // Reads a stored class name from a private preferences file. A null result falls
                // through to the mediation scan.
                delegateClassName = context.getSharedPreferences(
                                decodeString(encodedStrings[72], (byte) -encodedStrings[393], encodedStrings[34]), Context.MODE_PRIVATE)
                        .getString(decodeString(encodedStrings[0], (byte) (encodedStrings[29] - 1), encodedStrings[91]), null);

                switch (delegateClassName != null ? 1 : 0) {
                    case 1:
                        break;
                    default:
                        // delegate name in persistent storage is null, trying to find Mediation class and extract
                        // the delegate name from it.
                        Class mediationClass = findMediationClass();

                        // Mediation class found, getting first string
                        if (mediationClass != null) {
                            byte prefixSeed = encodedStrings[16];
                            // The result is kept only in the field; this method writes nothing
                            // back to preferences, so a null result means the scan repeats on the
                            // next call.
                            delegateClassName = IntegrationUtils.getFirstString(mediationClass,
                                    decodeString((short) 145, prefixSeed, (byte) (prefixSeed | 0x19)));
                            short messageStart = (short) (stringSeed | 0x165);
                            byte messageSeed = (byte) (messageStart & 0xa8);
                            LogUtils.LogDebug(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                                    decodeString(messageStart, messageSeed, (byte) (messageSeed | 0x12)) + delegateClassName);
                        }
                        break;
                }
                break;
            default:
                break;
        }

        // A null delegate here means no hook was made because force was false, so the caller
        // treats the hook as not ready.
        switch (Chartboost.getDelegate() == null ? 1 : 0) {
            case 1:
                return false;
            default:
                break;
        }

        // If the class is already decorating delegate then everything is set up
        return Chartboost.getDelegate() instanceof DelegateForwarder;
    }

    /**
     * Returns the value of the first field declared on Chartboost whose type is Chartboost, read
     * with a null receiver. It returns null when no such field exists or access is refused.
     */
    private static Chartboost getChartboostInstance() {

        Field[] fields;

        try {
            fields = Chartboost.class.getDeclaredFields();

            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getType().equals(Chartboost.class)) {
                    fields[i].setAccessible(true);
                    return (Chartboost) fields[i].get(null);
                }
            }
        } catch (IllegalAccessException e) {
            LogUtils.LogError(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                    decodeString((short) 97, encodedStrings[5], encodedStrings[116]) + e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Second probe: finds the first single-letter SDK class that has a Chartboost-typed field,
     * then returns the first such field's value, read with a null receiver. It returns null when
     * no class or field matches.
     */
    private static Object findChartboostFieldValue() {

        Object fieldVal = null;
        Field[] fields;

        try {
            Class cbClass = findClassWithFieldOfType(Chartboost.class);

            switch (cbClass == null ? 1 : 0) {
                case 1:
                    return fieldVal;
                default:
                    break;
            }

            fields = cbClass.getDeclaredFields();
            for (int i = 0; i < fields.length;) {
                switch (fields[i].getType().equals(Chartboost.class) ? 1 : 0) {
                    case 1:
                        fields[i].setAccessible(true);
                        fieldVal = fields[i].get(null);
                        return fieldVal;
                    default:
                        ++i;
                        break;
                }
            }
        } catch (IllegalAccessException e) {
            LogUtils.LogError(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                    decodeString((short) 97, encodedStrings[5], encodedStrings[116]) + e.getLocalizedMessage());
        }

        return fieldVal;
    }

    /**
     * Third probe: finds a class holding a CBImpressionActivity field, then returns the first
     * field of that class whose type is the class itself, read with a null receiver. It returns
     * null otherwise.
     */
    private static Object findImpressionActivityFieldValue() {

        Object impActivity = null;
        Field[] fields;

        try {
            Class activityClass = findClassWithFieldOfType(CBImpressionActivity.class);

            switch (activityClass == null ? 0 : 1) {
                case 1:
                    fields = activityClass.getDeclaredFields();
                    for (int i = 0; i < fields.length;) {
                        switch (fields[i].getType().equals(activityClass) ? 1 : 0) {
                            case 1:
                                fields[i].setAccessible(true);
                                impActivity = fields[i].get(null);
                                return impActivity;
                            default:
                                break;
                        }
                        ++i;
                    }
                    return impActivity;
                default:
                    return impActivity;
            }

        } catch (IllegalAccessException e) {
            LogUtils.LogError(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                    decodeString((short) 97, encodedStrings[5], encodedStrings[116]) + e.getLocalizedMessage());
        }

        return impActivity;
    }

    /**
     * Tries the letters a through z in order and returns the first class where
     * IntegrationUtils.getFirstFieldOfType finds a field of fieldType. Class.forName also
     * initializes each class it loads.
     */
    private static Class findClassWithFieldOfType(Class fieldType) {

        // look for a class in the Chartboost package, named by a single letter, with a field of the given type
        for (char i = 'a'; i <= 'z'; i++) {
            try {
                // The package name and the letter are joined by a decoded infix, so the candidate
                // names depend on that part of encodedStrings.
                Class classOfInterest = Class.forName(Chartboost.class.getPackage().getName()
                        + decodeString((short) 241, 48, encodedStrings[280]) + i);
                Field firstField = IntegrationUtils.getFirstFieldOfType(classOfInterest, fieldType);

                switch (firstField == null ? 1 : 0) {
                    case 1:
                        break;
                    default:
                        return classOfInterest;
                }
            } catch (ClassNotFoundException e) {
                // no class with this letter, try the next one
            }
        }

        return null;
    }

    /**
     * Runs the same letter scan for a CBMediation field. It is used only when no delegate class
     * name is cached.
     */
    private static Class findMediationClass() {

        // look for the class holding the Chartboost mediation field
        for (char i = 'a'; i <= 'z'; i++) {
            try {
                Class classOfInterest = Class.forName(Chartboost.class.getPackage().getName()
                        + decodeString((short) 241, 48, encodedStrings[280]) + i);
                Field firstField = IntegrationUtils.getFirstFieldOfType(classOfInterest, Chartboost.CBMediation.class);

                switch (firstField == null ? 1 : 0) {
                    case 1:
                        break;
                    default:
                        return classOfInterest;
                }
            } catch (ClassNotFoundException e) {
                // no class with this letter, try the next one
            }
        }

        return null;
    }

    /**
     * Builds a new payload for each event. It adds the delegate class name, location, ad type,
     * integration name and the IV and SIV values; for interstitials it first merges in the parsed
     * adData.
     */
    private JSONObject buildAdData(Advertising.AdType adType, String location) {

        JSONObject adData = new JSONObject();

        try {
            switch (adType == Advertising.AdType.INTERSTITIAL ? 1 : 0) {
                case 0:
                    break;
                default:
                    // Stored details are merged only for interstitials, so they never reach
                    // more-apps or rewarded-video events.
                    switch (this.adData != null ? 0 : 1) {
                        case 1:
                            break;
                        default:
                            IntegrationUtils.copyJSONEntries(adData, this.adData);
                            break;
                    }
                    break;
            }

            // When delegateClassName or location is null, org.json removes the key instead of
            // storing null, so the payload simply lacks that entry.
            adData.put(decodeString(encodedStrings[275], (byte) -encodedStrings[393], encodedStrings[34]),
                    getInstance().delegateClassName);
            adData.put(decodeString((short) 241, (byte) -encodedStrings[12], encodedStrings[34]), location);
            adData.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType.getValue());
            adData.put(LocalEventConsts.EVENT_KEY_INTEGRATION,
                    decodeString((short) (stringSeed | 0x21), (byte) -encodedStrings[12], encodedStrings[34]));
            adData.put(LocalEventConsts.EVENT_KEY_IV,
                    decodeString((short) (stringSeed | 0x128), (byte) (encodedStrings[29] - 1), encodedStrings[44]));
            // This call has its own catch of Error, so an SDK build without this method falls back
            // to a decoded version string instead of losing the whole payload.
            try {
                adData.put(LocalEventConsts.EVENT_KEY_SIV, Chartboost.getSDKVersion());
            } catch (Error e) {
                adData.put(LocalEventConsts.EVENT_KEY_SIV,
                        decodeString((short) (stringSeed | 0xc4), (byte) -encodedStrings[149], (byte) -encodedStrings[89]));
            }
        } catch (JSONException e) {
            // A JSONException stops the puts early, but the partly filled object is still returned
            // and posted.
            LogUtils.LogError(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                    decodeString(encodedStrings[157], (byte) -encodedStrings[172], encodedStrings[116])
                    + e.getLocalizedMessage());
        }

        return adData;
    }

    /**
     * Reads the last ad response held inside Chartboost's own objects and, when its status is 200,
     * replaces adData with four extracted values. Other ad types return at once.
     */
    private void parseAdInfo(Advertising.AdType adType) {

        // We currently support only interstitial ad info.

        switch ((adType == Advertising.AdType.INTERSTITIAL) ? 1 : 0)
        {
            case 1:
                Field cbViewField = IntegrationUtils.getFirstFieldWithPrefix(Chartboost.class,
                        decodeString((short) 352, encodedStrings[157], encodedStrings[34]));

                switch (cbViewField != null ? 1 : 0) {
                    case 1:
                        try {
                            cbViewField.setAccessible(true);

                            // When a static Chartboost instance exists, the view field is read
                            // with a null receiver. Otherwise it is read from the Chartboost
                            // object held by the single-letter class.
                            Object cbViewOwner = null;
                            switch (getChartboostInstance() != null ? 1 : 0) {
                                case 0:
                                    cbViewOwner = findChartboostFieldValue();
                                    break;
                            }

                            Object cbView = cbViewField.get(cbViewOwner);
                            switch (cbView != null ? 1 : 0) {
                                case 1:
                                    break;
                                default:
                                    return;
                            }

                            // Second step: a field on the view object's own class, found by
                            // another decoded prefix, holds the response whose toString is parsed
                            // as JSON.
                            Field responseFormatter = IntegrationUtils.getFirstFieldWithPrefix(cbView.getClass(),
                                    decodeString((short) (stringSeed | 0xe8), (byte) (stringSeed + 3), encodedStrings[34]));
                            switch (responseFormatter != null ? 1 : 0) {
                                case 1:
                                    break;
                                default:
                                    return;
                            }

                            responseFormatter.setAccessible(true);
                            Object jsonResponse = responseFormatter.get(cbView);

                            // A null response makes toString throw, and malformed text throws
                            // JSONException. Both reach the catch below and leave adData
                            // unchanged.
                            JSONObject responseJSON = new JSONObject(jsonResponse.toString());
                            // Any other status, including a missing one that optInt reports as 0,
                            // keeps the previous adData.
                            switch (responseJSON.optInt(decodeString((short) 171, (byte) -encodedStrings[149],
                                    encodedStrings[141])) == 200 ? 1 : 0) {
                                case 1:
                                    // adData is replaced before the puts, so a key missing midway
                                    // leaves a partly filled object that buildAdData will still
                                    // merge.
                                    adData = new JSONObject();
                                    adData.put(decodeString((short) 60, 32, encodedStrings[34]),
                                            responseJSON.getString(decodeString(encodedStrings[27],
                                                    encodedStrings[22], (byte) -encodedStrings[48])));
                                    adData.put(decodeString(encodedStrings[5], (byte) -encodedStrings[149],
                                                    encodedStrings[91]),
                                            responseJSON.getString(decodeString((short) -encodedStrings[172],
                                                    encodedStrings[29], 76)));
                                    // The package entry is derived from the same response value
                                    // that the previous entry stores.
                                    adData.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE, IntegrationUtils
                                            .extractPackageNameFromString(responseJSON.getString(decodeString(
                                                    (short) -encodedStrings[172], encodedStrings[29], 76))));
                                    // The fourth value sits one level deeper: a response entry
                                    // holds JSON text that is parsed again to read one key.
                                    adData.put(decodeString((short) 76, encodedStrings[116], encodedStrings[34]),
                                            new JSONObject(responseJSON.getString(decodeString((short) (stringSeed | 0x8d),
                                                    (byte) (encodedStrings[152] + 1), encodedStrings[34])))
                                                    .getString(decodeString((short) 304, (byte) (encodedStrings[116] + 1),
                                                            encodedStrings[34])));
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            // Any exception, whether from reflection or JSON, is logged and
                            // swallowed, so the calling display callback still posts its event.
                            LogUtils.LogError(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                                    decodeString((short) (stringSeed | 0xc9), (byte) -encodedStrings[54], encodedStrings[116])
                                    + e.getLocalizedMessage());
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Installed as Chartboost's delegate. Display, click, dismiss and reward callbacks post a
     * local event first and then call the wrapped delegate; every other overridden callback is
     * passed straight through.
     */
    private static final class DelegateForwarder extends ChartboostDelegate {
        /**
         * Never null after construction, so the forwarding methods need no null checks.
         */
        private ChartboostDelegate delegate;

        /**
         * Wraps the original delegate and forwards every call to it.
         * An empty delegate is used when no original delegate is given.
         *
         * @param delegate Original delegate, usually a publisher's delegate
         */
        public DelegateForwarder(ChartboostDelegate delegate) {
            this.delegate = delegate;

            switch (this.delegate == null ? 1 : 0) {
                case 1:
                    // ChartboostDelegate leaves nothing abstract to implement, so an empty
                    // anonymous subclass works as a no-op target.
                    this.delegate = new ChartboostDelegate() {
                    };
                    break;
            }
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            return delegate.shouldRequestInterstitial(location);
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            return delegate.shouldDisplayInterstitial(location);
        }

        @Override
        public void didCacheInterstitial(String location) {
            delegate.didCacheInterstitial(location);
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            delegate.didFailToLoadInterstitial(location, error);
        }

        @Override
        public void didDismissInterstitial(String location) {

            ChartboostIntegration self = getInstance();

            // Clearing the flag before posting means a repeated dismiss posts nothing. The wrapped
            // delegate is called either way.
            switch (self.adShowing ? 1 : 0)
            {
                case 1:
                    LogUtils.LogDebug(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                            Advertising.AdType.INTERSTITIAL + decodeString((short) (stringSeed | 0x145), (byte) -encodedStrings[12], encodedStrings[5]));

                    self.adShowing = false;
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED,
                            self.buildAdData(Advertising.AdType.INTERSTITIAL, location));
                    break;
                default:
                    break;
            }

            delegate.didDismissInterstitial(location);
        }

        @Override
        public void didCloseInterstitial(String location) {

            // Close callbacks post no event; only dismiss is tracked.
            delegate.didCloseInterstitial(location);
        }


        @Override
        public void didClickInterstitial(String location) {

            ChartboostIntegration self = getInstance();

            // Clicks post an event on every call, whatever the state of adShowing.
            LogUtils.LogDebug(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                    Advertising.AdType.INTERSTITIAL + decodeString(encodedStrings[211], (byte) (encodedStrings[116] + 1), encodedStrings[5]));

            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                    self.buildAdData(Advertising.AdType.INTERSTITIAL, location));

            delegate.didClickInterstitial(location);
        }

        @Override
        public void didDisplayInterstitial(String location) {

            ChartboostIntegration self = getInstance();

            LogUtils.LogDebug(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                    Advertising.AdType.INTERSTITIAL + decodeString((short) 292, 36, encodedStrings[5]));

            // Order matters: parseAdInfo must refresh adData before buildAdData merges it, and
            // adShowing is set so the next dismiss posts a closed event.
            self.adShowing = true;
            self.parseAdInfo(Advertising.AdType.INTERSTITIAL);
            LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
                    self.buildAdData(Advertising.AdType.INTERSTITIAL, location));

            delegate.didDisplayInterstitial(location);
        }

        @Override
        public boolean shouldRequestMoreApps(String location) {
            return delegate.shouldRequestMoreApps(location);
        }

        @Override
        public void didCacheMoreApps(String location) {
            delegate.didCacheMoreApps(location);
        }

        @Override
        public boolean shouldDisplayMoreApps(String location) {
            return delegate.shouldDisplayMoreApps(location);
        }

        @Override
        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
            delegate.didFailToLoadMoreApps(location, error);
        }

        @Override
        public void didDismissMoreApps(String location) {

            ChartboostIntegration self = getInstance();

            // This is the same adShowing flag the interstitial callbacks use, so a dismiss of one
            // type can clear a flag set by another.
            switch (self.adShowing ? 1 : 0) {
                case 1:
                    LogUtils.LogDebug(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                            Advertising.AdType.APP_WALL + decodeString((short) (stringSeed | 0x145), (byte) -encodedStrings[12], encodedStrings[5]));

                    self.adShowing = false;
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED,
                            self.buildAdData(Advertising.AdType.APP_WALL, location));
                    break;
                default:
                    break;
            }

            delegate.didDismissMoreApps(location);
        }

        @Override
        public void didCloseMoreApps(String location) {
            delegate.didCloseMoreApps(location);
        }

        @Override
        public void didClickMoreApps(String location) {

            ChartboostIntegration self = getInstance();

            LogUtils.LogDebug(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                    Advertising.AdType.APP_WALL + decodeString(encodedStrings[211], (byte) (encodedStrings[116] + 1), encodedStrings[5]));

            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                    self.buildAdData(Advertising.AdType.APP_WALL, location));

            delegate.didClickMoreApps(location);
        }

        @Override
        public void didDisplayMoreApps(String location) {

            ChartboostIntegration self = getInstance();

            LogUtils.LogDebug(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                    Advertising.AdType.APP_WALL + decodeString((short) 292, 36, encodedStrings[5]));

            self.adShowing = true;
            // parseAdInfo returns at once for APP_WALL, so this payload carries no parsed response
            // details.
            self.parseAdInfo(Advertising.AdType.APP_WALL);
            LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
                    self.buildAdData(Advertising.AdType.APP_WALL, location));

            delegate.didDisplayMoreApps(location);
        }

        @Override
        public void didFailToRecordClick(String uri, CBError.CBClickError error) {
            delegate.didFailToRecordClick(uri, error);
        }

        @Override
        public void didPauseClickForConfirmation() {
            delegate.didPauseClickForConfirmation();
        }

        @Override
        public void didPauseClickForConfirmation(Activity activity) {
            delegate.didPauseClickForConfirmation(activity);
        }

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            return delegate.shouldDisplayRewardedVideo(location);
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            delegate.didCacheRewardedVideo(location);
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            delegate.didFailToLoadRewardedVideo(location, error);
        }

        @Override
        public void didDismissRewardedVideo(String location) {

            ChartboostIntegration self = getInstance();

            switch (self.adShowing ? 1 : 0) {
                case 1:
                    LogUtils.LogDebug(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                            Advertising.AdType.REWARDED_VIDEO + decodeString((short) (stringSeed | 0x145), (byte) -encodedStrings[12], encodedStrings[5]));

                    self.adShowing = false;
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED,
                            self.buildAdData(Advertising.AdType.REWARDED_VIDEO, location));
                    break;
                default:
                    break;
            }

            delegate.didDismissRewardedVideo(location);
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            delegate.didCloseRewardedVideo(location);
        }

        @Override
        public void didClickRewardedVideo(String location) {

            ChartboostIntegration self = getInstance();

            LogUtils.LogDebug(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                    Advertising.AdType.REWARDED_VIDEO + decodeString(encodedStrings[211], (byte) (encodedStrings[116] + 1), encodedStrings[5]));

            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                    self.buildAdData(Advertising.AdType.REWARDED_VIDEO, location));

            delegate.didClickRewardedVideo(location);
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {

            ChartboostIntegration self = getInstance();

            LogUtils.LogDebug(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                    Advertising.AdType.REWARDED_VIDEO + decodeString((short) 277, (byte) -encodedStrings[21], encodedStrings[5]));

            JSONObject videoAdData = self.buildAdData(Advertising.AdType.REWARDED_VIDEO, location);

            // The reward is added only when it is positive; zero or negative rewards leave the key
            // out.
            switch ((reward > 0) ? 1 : 0) {
                case 1:
                    try {
                        videoAdData.put(decodeString((short) 166, (byte) -encodedStrings[149], encodedStrings[1]), reward);
                    } catch (JSONException e) {
                        // the event is posted without the reward amount
                    }
                    break;
            }

            // Posted whatever the state of adShowing, and before the wrapped delegate sees the
            // completion.
            LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, videoAdData);

            delegate.didCompleteRewardedVideo(location, reward);
        }

        @Override
        public void didDisplayRewardedVideo(String location) {

            ChartboostIntegration self = getInstance();

            LogUtils.LogDebug(decodeString((short) (stringSeed | 0x12c), encodedStrings[158], (byte) (stringSeed | 0x21)),
                    Advertising.AdType.REWARDED_VIDEO + decodeString((short) 292, 36, encodedStrings[5]));

            self.adShowing = true;
            // parseAdInfo returns at once for REWARDED_VIDEO, so stored interstitial details never
            // reach this event.
            self.parseAdInfo(Advertising.AdType.REWARDED_VIDEO);
            LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
                    self.buildAdData(Advertising.AdType.REWARDED_VIDEO, location));

            delegate.didDisplayRewardedVideo(location);
        }

        @Override
        public void willDisplayVideo(String location) {
            delegate.willDisplayVideo(location);
        }

        @Override
        public void didCacheInPlay(String location) {
            delegate.didCacheInPlay(location);
        }

        @Override
        public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
            delegate.didFailToLoadInPlay(location, error);
        }

        @Override
        public void didInitialize() {
            // Passed through without posting any event.
            delegate.didInitialize();
        }

    }

    /**
     * Seed that is ORed into many decodeString arguments. Changing it shifts which table entries
     * those calls read and how long their results are.
     */
    private static int stringSeed = 18;

    /**
     * Source bytes for decodeString. Individual entries are also read as arguments to it, so
     * editing one byte can change several decoded keys and messages at once.
     */
    private final static byte[] encodedStrings = new byte[]
            {
                    6, 82, 12, -81, 15, 0, -27, 29, -6, -5, 15, 0, -39, 27, -1, -18, 34, -13, 1, 13,
                    -1, -33, 47, 0, -39, 27, -3, 5, -3, 45, 0, -3, 3, -82, 67, 15, -13, -4, 19, -11, 5, -7, -71, 69, 17, -17, 9,
                    6, -84, 74, 9, -4, -1, -52, -26, 5, -7, 17, 2, -18, 13, 0, 4, 1, -1, -33, 35, 18, -17, 13, 2, -11, 10, -14,
                    -1, -35, 47, 0, -39, 27, -1, -31, 47, -13, -4, 19, -11, 13, -17, -28, 27, 65, 3, -68, 67, 9, -3, -6, 8, -6,
                    -1, 45, 0, -3, 3, -82, 67, 5, -3, -2, 8, -2, 5, -7, -71, 35, 37, -7, 17, 2, -18, 13, 0, 4, 1, -84, 73, 5,
                    -5, 11, -11, -8, 11, -3, 17, -25, 19, -11, 6, -1, -78, 83, 1, -19, 19, 1, -2, -57, -26, -43, -3, 12, 40,
                    -52, 57, -37, -20, 25, 23, 30, -73, 2, 73, 15, -13, -4, 19, -11, 13, -17, -13, 18, -22, 17, -14, 1, -19, 19,
                    1, -2, 18, 15, 0, -11, 5, -7, -71, 78, -9, 18, -87, 35, 37, -7, 17, 2, -18, 13, 0, 4, 1, -84, 68, 1, 7, -7,
                    2, -6, 19, -15, -69, 87, -5, -17, 15, 0, -11, 13, -6, -8, 6, -6, 2, 45, 0, -3, 3, -82, 71, -2, 15, 0, -11,
                    5, -7, -71, 65, 3, -68, 73, 5, -8, 9, -53, -26, -1, -22, 35, -12, -2, 19, -11, 6, -1, 12, -2, -63, 53, 5,
                    -7, 17, 2, -18, 13, 0, 4, 1, -70, 69, -15, 7, -61, 30, 29, -7, 16, -17, 17, -9, -4, 14, 86, -13, -5, 1, 10,
                    -79, 67, 12, -2, 3, -4, -7, 15, -15, -1, 65, 3, -68, 68, 5, 10, -3, -4, -11, 24, -20, -1, 15, -13, -4, 19,
                    -11, 13, -17, -6, 10, -5, -3, 4, -4, 3, -4, 0, -2, -1, -11, -33, 52, 30, -17, 2, 2, -3, -1, 2, 8, -40, 37,
                    -7, 17, 2, -18, 13, 0, 4, 1, 65, 3, -68, 67, 9, 3, 4, -14, -1, 12, -2, -63, 53, 5, -7, 17, 2, -18, 13, 0, 4,
                    1, -70, 69, -15, 7, -61, 31, 34, -11, 1, 7, 19, 15, -2, -9, -4, 17, -17, -1, -68, 65, 15, 0, -39, 27, -42,
                    -26
            };

    /**
     * Produces 49-m bytes. The first byte is b+32, and each byte k after it adds table entry
     * startValue+3+k to the byte before it, wrapping to a byte. For example, m of 45 gives 4 bytes
     * using entries startValue+4 to startValue+6. An m of 49 or more throws.
     */
    @SuppressWarnings("SameParameterValue")
    private static String decodeString(final short startValue, final int m, final int b) {
        final byte[] bytes = encodedStrings;
        final int n = startValue + 4;
        final byte[] array = new byte[49 - m];
        int i = -1;
        int n2 = b + 32;
        while (true) {
            array[++i] = (byte)n2;
            if (i == array.length - 1) {
                break;
            }
            n2 += bytes[n + i];
        }
        // intern makes equal decoded strings share one instance across calls.
        return new String(array, 0).intern();
    }
}
