/*
 * Reports the banner data loading result: parsed non-null BannerData on success, or a failure with
 * no details.
 */
package agency.mobster.interfaces;

import agency.mobster.data.BannerData;

import android.support.annotation.NonNull;

public interface OnBannerLoadingListener {
    void onBannerParamsLoaded(@NonNull final BannerData bannerData);
    void onBannerDataLoadingFailed();
}
