/*
 * Callbacks for a banner entering or leaving the screen.
 */
package agency.mobster.interfaces;

public interface OnBannerStateListener {
    void onBannerInScreen();
    void onBannerOutOfScreen();
}
