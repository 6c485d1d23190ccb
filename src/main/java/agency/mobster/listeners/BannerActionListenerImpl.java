/*
 * No-op BannerActionListener, so a subclass can handle only the click, leave-application or close
 * events it needs.
 */
package agency.mobster.listeners;

public class BannerActionListenerImpl implements BannerActionListener {
    @Override
    public void onBannerClick() {
        // empty
    }

    @Override
    public void onBannerLeftApplication() {
        // empty
    }

    @Override
    public void onBannerClose() {
        // empty
    }
}
