/*
 * No-op BannerLoadingListener, letting a subclass override only success or only failure.
 */
package agency.mobster.listeners;

public class BannerLoadingListenerImpl implements BannerLoadingListener {
    @Override
    public void onLoadingSuccesful() {
        // empty
    }

    @Override
    public void onLoadingFailed() {
        // empty
    }
}
