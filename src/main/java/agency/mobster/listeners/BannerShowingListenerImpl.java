/*
 * No-op BannerShowingListener whose onBannerShowing does nothing unless overridden.
 */
package agency.mobster.listeners;

public class BannerShowingListenerImpl implements BannerShowingListener {
    @Override
    public void onBannerShowing() {
        // empty
    }
}
