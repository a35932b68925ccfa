package com.dralatec.traceback;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.events.DelegatingWebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reflection and view helpers that the ad SDK integrations share.
 */
public final class IntegrationUtils {
    private static final String TAG = "IntegrationUtils";
    /** Keys of the setup objects that the integrations build. */
    static final String SETUP_ACTIVITY_NAME = "adActivityName";
    static final String SETUP_VIEW_CLASS_NAME = "adViewClassName";
    static final String SETUP_KEY = "integrationKey";
    static final String SETUP_SCRIPT = "jsToInject";
    /** Between an event's base name and the integration key. */
    static final String SEPARATOR = ":";
    /** Windows whose layout changes are watched for ad views already. */
    private static final Set<View> scannedWindows = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private static final Pattern STORE_PACKAGE = Pattern.compile("[?&]id=([A-Za-z]\\w*(?:\\.[A-Za-z]\\w*)+)");

    private IntegrationUtils() {
    }

    /**
     * @return the first field declared by the class whose type is the given type, or null.
     */
    public static Field getFirstFieldOfType(Class cls, Class type) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getType().equals(type)) {
                return field;
            }
        }
        return null;
    }

    public static Field getFirstFieldOfType(Object object, Class type) {
        return getFirstFieldOfType(object.getClass(), type);
    }

    /**
     * @return the first field declared by the class whose type's name starts with the prefix, or null.
     */
    public static Field getFirstFieldWithPrefix(Class cls, String prefix) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getType().getName().startsWith(prefix)) {
                return field;
            }
        }
        return null;
    }

    /**
     * @return the value of the first static String field of the class that matches the pattern, or null.
     */
    public static String getFirstString(Class cls, String pattern) {
        Pattern compiled = Pattern.compile(pattern);
        for (Field field : cls.getDeclaredFields()) {
            if (field.getType().equals(String.class) && Modifier.isStatic(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    String value = (String) field.get(null);
                    if (value != null && compiled.matcher(value).matches()) {
                        return value;
                    }
                } catch (IllegalAccessException e) {
                    LogUtils.LogError(TAG, "cannot read " + field + ": " + e.getLocalizedMessage());
                }
            }
        }
        return null;
    }

    public static void copyJSONEntries(JSONObject target, JSONObject source) throws JSONException {
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }

    /**
     * @return the package id in a store link, or null when it has none.
     */
    public static String extractPackageNameFromString(String link) {
        if (link == null) {
            return null;
        }
        Matcher matcher = STORE_PACKAGE.matcher(link);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Tracks the ad activities of the setup's class: when one is shown, its WebView is wrapped and
     * the displayed event posted with (web view, activity); a navigation posts the clicked event;
     * its end posts the closed event.
     */
    public static void setupActivityListener(JSONObject setup) {
        final String className = setup.optString(SETUP_ACTIVITY_NAME);
        final String key = setup.optString(SETUP_KEY);
        final String script = setup.optString(SETUP_SCRIPT, null);
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_RESUMED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                Activity activity = (Activity) getParam(0, params);
                if (activity == null || !activity.getClass().getName().equals(className)) {
                    return;
                }
                for (WebView webView : findWebViews(activity.getWindow().getDecorView(), null)) {
                    if (wrap(webView, key, script, activity)) {
                        LocalEventManager.post(LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED + SEPARATOR + key,
                                new JSONObject(), webView, activity);
                    }
                }
            }
        });
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_DESTROYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                Activity activity = (Activity) getParam(0, params);
                if (activity != null && activity.getClass().getName().equals(className)) {
                    LocalEventManager.post(LocalEventConsts.EVENT_INTERSTITIAL_CLOSED + SEPARATOR + key, new JSONObject(), activity);
                }
            }
        });
    }

    /**
     * Tracks the WebViews inside ad views of the setup's class, found when an activity is shown
     * or its layout changes: each posts the displayed event once and the clicked event on a
     * navigation.
     */
    public static void setupViewListeners(JSONObject setup) {
        final String className = setup.optString(SETUP_VIEW_CLASS_NAME);
        final String key = setup.optString(SETUP_KEY);
        final String script = setup.optString(SETUP_SCRIPT, null);
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_RESUMED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                final Activity activity = (Activity) getParam(0, params);
                if (activity == null) {
                    return;
                }
                final View decor = activity.getWindow().getDecorView();
                View.OnLayoutChangeListener scan = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        for (WebView webView : findWebViews(decor, className)) {
                            if (wrap(webView, key, script, activity)) {
                                LocalEventManager.post(LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED + SEPARATOR + key,
                                        new JSONObject(), webView);
                            }
                        }
                    }
                };
                if (scannedWindows.add(decor)) {
                    decor.addOnLayoutChangeListener(scan);
                }
                scan.onLayoutChange(decor, 0, 0, 0, 0, 0, 0, 0, 0);
            }
        });
    }

    /**
     * @return the WebViews under the view; with an ad view class, only those inside such a view.
     */
    static List<WebView> findWebViews(View view, String adViewClass) {
        String outside = view.getClass().getName().equals(adViewClass) ? null : adViewClass;
        List<WebView> found = new ArrayList<WebView>();
        if (view instanceof WebView && outside == null) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findWebViews(group.getChildAt(i), outside));
            }
        }
        return found;
    }

    /**
     * Wraps the WebView's client so that navigations post the clicked event and the script goes
     * into each loaded page.
     *
     * @return false when the WebView was wrapped already.
     */
    static boolean wrap(final WebView webView, final String key, final String script, final Activity activity) {
        WebViewClient client = webView.getWebViewClient();
        if (client instanceof WebViewClientWrapper) {
            return false;
        }
        webView.setWebViewClient(new DelegatingWebViewClient(client) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    LocalEventManager.post(LocalEventConsts.EVENT_INTERSTITIAL_CLICKED + SEPARATOR + key,
                            new JSONObject().put(LocalEventConsts.EVENT_KEY_CLICK_URL, url), view, activity);
                } catch (JSONException e) {
                    LogUtils.LogError(TAG, "click not posted: " + e.getLocalizedMessage());
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (script != null) {
                    view.loadUrl("javascript:" + script);
                }
            }
        });
        return true;
    }
}
