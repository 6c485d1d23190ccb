/*
 * Holds app content and an overlaid banner in one FrameLayout. init builds two direct children: a
 * full-size inner layout for the app's own views, and the banner on top of it. The addView
 * overrides send every other child into the inner layout, including children inflated from XML.
 * While the banner is shown and asks to intercept, the inner layout keeps touches whose y lies
 * outside the banner's band from reaching the app views. The IBanner methods forward to the
 * banner.
 */
package agency.mobster;

import agency.mobster.abstractions.AbstractFlexBanner;
import agency.mobster.implementations.FlexLayoutImpl;
import agency.mobster.interfaces.IBanner;
import agency.mobster.listeners.BannerActionListener;
import agency.mobster.listeners.BannerLoadingListener;
import agency.mobster.listeners.BannerShowingListener;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FlexLayout extends FrameLayout implements IBanner {

    private FrameLayout childLayout = null;
    private AbstractFlexBanner banner = null;

    public FlexLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public FlexLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Both children sit at this layout's origin, so the inner layout's touch y and the
        // banner's top and bottom share coordinates. For example, with the banner spanning 0 to
        // 200, a touch at y 500 is intercepted and kept from the app views, while one at y 120 is
        // not.
        this.childLayout = new FrameLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                if (banner == null || !banner.isShown() || !banner.isInterceptTouch()) {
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
        // Both fields are assigned before the addView calls below, because the overrides recognise
        // these two children by identity and add them directly to this layout.
        this.banner = new FlexLayoutImpl(context);

        if (childLayout != null) {
            addView(childLayout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
        if (banner != null) {
            // Added after the inner layout, so the banner is drawn above the app content; its
            // height wraps its content.
            addView(banner, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }
    }

    @Override
    public void loadBanner(String id) {
        if (banner != null) {
            banner.loadBanner(id);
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
    public void show() {
        if (banner != null) {
            banner.show();
        }
    }

    @Override
    public void hide() {
        if (banner != null) {
            banner.hide();
        }
    }

    /**
     * Only the inner layout and the banner become direct children, and any other view goes to the
     * inner layout. ViewGroup's other addView forms end in one of these overrides, so the same
     * rule holds for every add.
     */
    @Override
    public void addView(View child, int index) {
        if (child == banner || child == childLayout) {
            super.addView(child, index);
        } else {
            childLayout.addView(child, index);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        if (child == banner || child == childLayout) {
            super.addView(child, width, height);
        } else {
            childLayout.addView(child, width, height);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams layoutParams) {
        if (child == banner || child == childLayout) {
            super.addView(child, layoutParams);
        } else {
            childLayout.addView(child, layoutParams);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams layoutParams) {
        if (child == banner || child == childLayout) {
            super.addView(child, index, layoutParams);
        } else {
            childLayout.addView(child, index, layoutParams);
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
