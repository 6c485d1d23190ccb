/* Stand-in for the Appodeal SDK's initialization error (see com/appodeal/ads/Appodeal.java). */
package com.appodeal.ads.initializing;

public class ApdInitializationError extends Exception {
}
