/*
 * Shows a banner as a full-width, content-high popup window over the current screen. The
 * constructor builds the banner, wraps it in a touch-filtering FrameLayout and ties the banner's
 * close action to dismissing the popup. The IBanner methods forward to the banner, so loaded and
 * shown state come from the banner, not from the popup. show() opens the popup only after the
 * banner reports it is shown, and loadBanner() and hide() dismiss the popup before acting on the
 * banner.
 */
package agency.mobster;

import agency.mobster.abstractions.AbstractFlexBanner;
import agency.mobster.implementations.FlexBannerImpl;
import agency.mobster.interfaces.IBanner;
import agency.mobster.listeners.BannerActionListener;
import agency.mobster.listeners.BannerActionListenerImpl;
import agency.mobster.listeners.BannerLoadingListener;
import agency.mobster.listeners.BannerShowingListener;
import agency.mobster.utils.Views;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class FlexBanner extends PopupWindow implements IBanner {

    /**
     * Kept so show() can find the root view that anchors the popup.
     */
    private Context context = null;
    private AbstractFlexBanner banner;

    public FlexBanner(Context context) {
        super(context);
        this.context = context;

        // With no background, no outside touches and no focus, the popup takes no key focus and
        // does not react to touches outside its window.
        setBackgroundDrawable(null);
        setOutsideTouchable(false);
        setFocusable(false);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setOverlapAnchor(true);
        }

        FrameLayout windowContent = new FrameLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // When the banner asks to intercept, this container takes any touch whose y lies
                // outside the banner's top-to-bottom band, and touches inside the band go on to
                // the banner. For example, with the banner at top 100 and bottom 300, y 350 is
                // intercepted and y 150 is not.
                if (banner == null || !banner.isInterceptTouch()) {
                    return super.onInterceptTouchEvent(ev);
                } else {
                    boolean touchYIsOutside = true;
                    if (ev.getY() >= banner.getTop() && ev.getY() < banner.getBottom()) {
                        touchYIsOutside = false;
                    }
                    return touchYIsOutside;
                }
            }
        };
        this.banner = new FlexBannerImpl(context);
        // A close from inside the banner dismisses the popup as well.
        this.banner.addBannerActionListener(
                new BannerActionListenerImpl() {
                    @Override
                    public void onBannerClose() {
                        FlexBanner.this.dismiss();
                    }
                }
        );
        windowContent.addView(banner);
        setContentView(windowContent);
    }

    @Override
    public void loadBanner(String id) {
        if (banner != null) {
            // A banner already on screen is dismissed and disposed before the new id loads, so the
            // old content does not stay in the popup.
            if (banner.isShown()) {
                dismiss();
                banner.dispose();
            }
            banner.loadBanner(id);
        }
    }

    @Override
    public void show() {
        if (banner != null && banner.isLoaded()) {
            // banner.show() runs first, and the popup opens only if the banner then reports it is
            // shown. A fullscreen banner fills vertically; any other uses its own gravity. With no
            // root view, no popup opens.
            banner.show();
            if (isShown()) {
                int gravity = banner.isFullscreen() ? Gravity.FILL_VERTICAL : banner.getGravity();
                View rootView = Views.getRootView(context);
                if (rootView != null) {
                    showAtLocation(rootView, gravity, 0, 0);
                }
            }
        }
    }

    @Override
    public boolean isLoaded() {
        if (banner != null) {
            return banner.isLoaded();
        } else {
            return false;
        }
    }

    @Override
    public boolean isShown() {
        if (banner != null) {
            return banner.isShown();
        } else {
            return false;
        }
    }

    @Override
    public void hide() {
        // This check reads the banner's state, so it runs before banner.hide().
        if (isShown()) {
            dismiss();
        }
        if (banner != null) {
            banner.hide();
        }
    }

    @Override
    public void addBannerLoadingListener(BannerLoadingListener listener) {
        if (banner != null) {
            banner.addBannerLoadingListener(listener);
        }
    }

    @Override
    public void addBannerShowingListener(BannerShowingListener listener) {
        if (banner != null) {
            banner.addBannerShowingListener(listener);
        }
    }

    @Override
    public void addBannerActionListener(BannerActionListener listener) {
        if (banner != null) {
            banner.addBannerActionListener(listener);
        }
    }

    @Override
    public void removeBannerLoadingListener(BannerLoadingListener listener) {
        if (banner != null) {
            banner.removeBannerLoadingListener(listener);
        }
    }

    @Override
    public void removeBannerShowingListener(BannerShowingListener listener) {
        if (banner != null) {
            banner.removeBannerShowingListener(listener);
        }
    }

    @Override
    public void removeBannerActionListener(BannerActionListener listener) {
        if (banner != null) {
            banner.removeBannerActionListener(listener);
        }
    }
}
