/*
 * Stand-in for the Appodeal ad SDK, which no registry here serves. It holds only the members the game
 * calls. No ad network exists here, so no ad is ever loaded: initialize reports that it finished,
 * isLoaded is false, show returns false and tells the registered interstitial or rewarded callbacks
 * that the ad could not be shown; hide and the settings calls do nothing.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.initializing.ApdInitializationError;
import com.appodeal.ads.utils.Log;

import java.util.Collections;

public final class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_TOP = 16;
    public static final int REWARDED_VIDEO = 128;

    private static InterstitialCallbacks interstitialCallbacks;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;

    private Appodeal() {
    }

    public static void initialize(Context context, String appKey, int adTypes, ApdInitializationCallback callback) {
        if (callback != null) callback.onInitializationFinished(Collections.<ApdInitializationError>emptyList());
    }

    public static void disableNetwork(String network) {
    }

    public static void setLogLevel(Log.LogLevel level) {
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        if ((adTypes & INTERSTITIAL) == INTERSTITIAL && interstitialCallbacks != null) {
            interstitialCallbacks.onInterstitialShowFailed();
        }
        if ((adTypes & REWARDED_VIDEO) != 0 && rewardedVideoCallbacks != null) {
            rewardedVideoCallbacks.onRewardedVideoShowFailed();
        }
        return false;
    }

    public static void hide(Activity activity, int adTypes) {
    }
}
