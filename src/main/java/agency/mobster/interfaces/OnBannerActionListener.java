/*
 * Banner action callbacks: reload, open link, open-close with a nullable URL, completion and
 * readiness, plus the inherited close.
 */
package agency.mobster.interfaces;

import android.support.annotation.Nullable;

public interface OnBannerActionListener extends OnBannerCloseListener {
    void onBannerReload(String url);

    void onBannerOpenClose(@Nullable String url);

    void onBannerOpenLink(String url);

    void onBannerCompleted();

    void onBannerReady();
}
