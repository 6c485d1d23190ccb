/* Stand-in for the Appodeal SDK's initialization callback (see com/appodeal/ads/Appodeal.java). */
package com.appodeal.ads.initializing;

import java.util.List;

public interface ApdInitializationCallback {
    void onInitializationFinished(List<ApdInitializationError> errors);
}
