/*
 * Callbacks for banner loading success or failure.
 */
package agency.mobster.listeners;

public interface BannerLoadingListener {
    void onLoadingSuccesful();
    void onLoadingFailed();
}
