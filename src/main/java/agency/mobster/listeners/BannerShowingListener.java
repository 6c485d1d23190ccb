/*
 * Single callback for a banner being shown.
 */
package agency.mobster.listeners;

public interface BannerShowingListener {
    void onBannerShowing();
}
