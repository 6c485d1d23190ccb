package agency.mobster.listeners;

/**
 * Public callbacks for user actions on a banner. BannerActionListenerImpl gives empty defaults.
 */
public interface BannerActionListener {
    /**
     * Action after user click on banner
     */
    void onBannerClick();

    /**
     * Action after user leave application
     */
    void onBannerLeftApplication();

    /**
     * Action after user close banner
     */
    void onBannerClose();
}
