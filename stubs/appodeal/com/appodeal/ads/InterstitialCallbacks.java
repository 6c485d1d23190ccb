/* Stand-in for the Appodeal SDK's interstitial callbacks (see Appodeal.java). */
package com.appodeal.ads;

public interface InterstitialCallbacks {
    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialFailedToLoad();

    void onInterstitialShowFailed();

    void onInterstitialClicked();

    void onInterstitialShown();

    void onInterstitialClosed();

    void onInterstitialExpired();
}
