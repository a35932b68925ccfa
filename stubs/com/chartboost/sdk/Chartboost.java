/*
 * Stand-in for the Chartboost SDK (an ad service that no registry serves). It starts with an app
 * id, keeps the ad on screen, and calls the delegate as the SDK does when its ads are shown,
 * clicked, completed and closed. The ad server's response is handed in by whoever plays that
 * server.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;

import com.chartboost.sdk.Model.CBImpression;

public final class Chartboost {
    public static final String PREFERENCES_NAME = "cbPrefs";
    public static final String PREFERENCE_APP_ID = "appId";

    private static Chartboost sdk;
    private static ChartboostDelegate delegate;
    private static CBImpression impression;

    public static final class CBMediation {
    }

    private Chartboost() {
    }

    /**
     * Returns a fixed string here, whereas the real SDK reports its own version.
     */
    public static String getSDKVersion() {
        return "6.0.0-standin";
    }

    public static ChartboostDelegate getDelegate() {
        return delegate;
    }

    public static void setDelegate(ChartboostDelegate newDelegate) {
        delegate = newDelegate;
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREFERENCE_APP_ID, appId).commit();
        sdk = new Chartboost();
        if (delegate != null) {
            delegate.didInitialize();
        }
    }

    /**
     * Takes the ad server's response as an argument and calls the delegate at once, unlike the
     * real SDK, whose showInterstitial takes only a location and shows an ad it has fetched
     * itself.
     */
    public static void showInterstitial(String location, String adResponse) {
        if (delegate == null || delegate.shouldDisplayInterstitial(location)) {
            impression = new CBImpression(location, adResponse);
            if (delegate != null) {
                delegate.didDisplayInterstitial(location);
            }
        }
    }

    public static void clickInterstitial() {
        if (delegate != null) {
            delegate.didClickInterstitial(impression.location);
        }
    }

    public static void closeInterstitial() {
        String location = impression.location;
        impression = null;
        if (delegate != null) {
            delegate.didDismissInterstitial(location);
            delegate.didCloseInterstitial(location);
        }
    }

    public static void showMoreApps(String location) {
        if (delegate != null && delegate.shouldDisplayMoreApps(location)) {
            delegate.didDisplayMoreApps(location);
        }
    }

    public static void clickMoreApps(String location) {
        if (delegate != null) {
            delegate.didClickMoreApps(location);
        }
    }

    public static void closeMoreApps(String location) {
        if (delegate != null) {
            delegate.didDismissMoreApps(location);
            delegate.didCloseMoreApps(location);
        }
    }

    public static void showRewardedVideo(String location) {
        if (delegate != null && delegate.shouldDisplayRewardedVideo(location)) {
            delegate.willDisplayVideo(location);
            delegate.didDisplayRewardedVideo(location);
        }
    }

    public static void clickRewardedVideo(String location) {
        if (delegate != null) {
            delegate.didClickRewardedVideo(location);
        }
    }

    public static void completeRewardedVideo(String location, int reward) {
        if (delegate != null) {
            delegate.didCompleteRewardedVideo(location, reward);
        }
    }

    public static void closeRewardedVideo(String location) {
        if (delegate != null) {
            delegate.didDismissRewardedVideo(location);
            delegate.didCloseRewardedVideo(location);
        }
    }
}
