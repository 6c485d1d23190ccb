/*
 * Wraps a banner view so it can be loaded in the background and then shown full screen in its own
 * activity. Loading, state queries, hiding and listener registration all forward to an
 * IntersitialBannerImpl built from the same context. show() hands that view to IntersitialActivity
 * through a static setter and then starts the activity. Callers load first and call show only once
 * isLoaded reports true, since show does nothing otherwise.
 */
package agency.mobster;

import agency.mobster.abstractions.AbstractBanner;
import agency.mobster.activities.IntersitialActivity;
import agency.mobster.implementations.IntersitialBannerImpl;
import agency.mobster.interfaces.IBanner;
import agency.mobster.listeners.BannerActionListener;
import agency.mobster.listeners.BannerLoadingListener;
import agency.mobster.listeners.BannerShowingListener;

import android.content.Context;
import android.content.Intent;

public class IntersitialBanner implements IBanner {

    private Context context;

    /**
     * Set once in the constructor and used by every method, each of which forwards to it behind a
     * null check.
     */
    private AbstractBanner banner;

    public IntersitialBanner(Context context) {
        this.context = context;
        this.banner = new IntersitialBannerImpl(context);
    }

    @Override
    public void loadBanner(String r_token) {
        if (banner != null) {
            banner.loadBanner(r_token);
        }
    }

    @Override
    public void show() {
        // Without a context the activity cannot be started, so show returns before touching the
        // banner.
        if (context == null) return;

        // Showing needs a finished load and no showing in progress, so a second show while the
        // first is visible is ignored.
        if (banner != null && banner.isLoaded() && !banner.isShown()) {
            try {
                // The view is passed through a static setter rather than through the intent, and
                // this has to happen before startActivity.
                IntersitialActivity.setView(banner);
                Intent intent = new Intent(context, IntersitialActivity.class);
                // Any exception here is swallowed. The banner is marked shown only once the
                // activity has started, so a failed start leaves it loaded.
                context.startActivity(intent);
                banner.show();
            } catch (Exception e) {
                //eat
            }
        }
    }

    @Override
    public boolean isLoaded() {
        // Reports false when there is no banner rather than failing.
        return banner != null && banner.isLoaded();
    }

    @Override
    public boolean isShown() {
        return (banner != null && banner.isShown());
    }

    @Override
    public void hide() {
        if (banner != null) {
            banner.hide();
        }
    }

    @Override
    public void addBannerLoadingListener(BannerLoadingListener bannerLoadingListener) {
        if (banner != null) {
            banner.addBannerLoadingListener(bannerLoadingListener);
        }
    }

    @Override
    public void addBannerShowingListener(BannerShowingListener bannerShowingListener) {
        if (banner != null) {
            banner.addBannerShowingListener(bannerShowingListener);
        }
    }

    @Override
    public void addBannerActionListener(BannerActionListener bannerActionListener) {
        if (banner != null) {
            banner.addBannerActionListener(bannerActionListener);
        }
    }

    @Override
    public void removeBannerLoadingListener(BannerLoadingListener bannerLoadingListener) {
        if (banner != null) {
            banner.removeBannerLoadingListener(bannerLoadingListener);
        }
    }

    @Override
    public void removeBannerShowingListener(BannerShowingListener bannerShowingListener) {
        if (banner != null) {
            banner.removeBannerShowingListener(bannerShowingListener);
        }
    }

    @Override
    public void removeBannerActionListener(BannerActionListener bannerActionListener) {
        if (banner != null) {
            banner.removeBannerActionListener(bannerActionListener);
        }
    }
}
