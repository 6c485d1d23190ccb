package agency.mobster.interfaces;

import agency.mobster.listeners.BannerActionListener;
import agency.mobster.listeners.BannerLoadingListener;
import agency.mobster.listeners.BannerShowingListener;

/**
 * Contract for a banner. Action, loading and showing listeners each have an add/remove pair,
 * loadBanner starts loading from a URL, and show, hide, isShown and isLoaded control or report its
 * state.
 */
public interface IBanner {
    /**
     * Set banner action listener
     * @param actionListener BannerActionListener
     */
    void addBannerActionListener(BannerActionListener actionListener);

    /**
     * Remove banner action listener
     * @param actionListener BannerActionListener
     */
    void removeBannerActionListener(BannerActionListener actionListener);

    /**
     * Set banner loading listener
     * @param loadingListener BannerLoadingListener
     */
    void addBannerLoadingListener(BannerLoadingListener loadingListener);

    /**
     * Remove banner loading listener
     * @param loadingListener BannerLoadingListener
     */
    void removeBannerLoadingListener(BannerLoadingListener loadingListener);

    /**
     * Set banner showing listener
     * @param showingListener BannerShowingListener
     */
    void addBannerShowingListener(BannerShowingListener showingListener);

    /**
     * Remove banner showing listener
     * @param showingListener BannerShowingListener
     */
    void removeBannerShowingListener(BannerShowingListener showingListener);

    /**
     * Load banner
     * @param url String
     */
    void loadBanner(String url);

    /**
     * Show banner
     */
    void show();

    /**
     * Hide banner
     */
    void hide();

    /**
     * Check if banner shown
     * @return boolean
     */
    boolean isShown();

    /**
     * Check if banner loaded
     * @return boolean
     */
    boolean isLoaded();
}
