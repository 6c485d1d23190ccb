/*
 * Single callback for a banner being closed.
 */
package agency.mobster.interfaces;

public interface OnBannerCloseListener {
    void onBannerClose();
}
