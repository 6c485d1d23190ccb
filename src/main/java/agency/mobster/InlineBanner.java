/*
 * Shows a banner inline in the page layout, with its web content and button hidden until shown.
 * show() displays the banner if it is already on screen. It also installs a pre-draw listener
 * that, on each frame, shows the banner once it scrolls into view and plays or pauses its web
 * animation as it enters or leaves the screen. hide() and the close callback remove that listener.
 * hide() also blanks the content, requests the close URL and clears the banner data.
 */
package agency.mobster;

import agency.mobster.abstractions.AbstractBanner;
import agency.mobster.enums.BannerType;
import agency.mobster.runnables.GetRequest;
import agency.mobster.utils.OSUtils;
import agency.mobster.utils.Views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class InlineBanner extends AbstractBanner {

    ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Whether the view was on screen at the last check; the listener uses it so the play and pause
     * scripts run only on a change, not on every frame.
     */
    private boolean isViewOnScreen = false;

    public InlineBanner(@NonNull Context context) {
        super(context);
        init(context);
    }

    public InlineBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        if (button != null) {
            button.setVisibility(View.GONE);
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    public void loadBanner(String id) {
        super.loadBanner(BannerType.INLINE, "phash", id);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes the button as a square and sets the web view's height from the banner data before
        // the normal measure pass, so this pass uses the new sizes. Without banner data, the
        // current sizes stay.
        if (bannerData != null) {
            int buttonSize = Views.calculateButtonSize(getContext(), bannerData);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) button.getLayoutParams();
            layoutParams.height = buttonSize;
            layoutParams.width = buttonSize;

            int height = Views.getPartOfScreenHeight(getContext(), bannerData.getBannerHeight());
            layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.height = height;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void show() {
        if (OSUtils.isViewOnScreen(this)) {
            isViewOnScreen = true;
            super.show();
        }

        // A listener left from an earlier show() is dropped, so only one ever runs.
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // For example, after the view scrolls out, the first frame runs Pause and clears
                // the flag, later off-screen frames run nothing, and the first frame back in view
                // runs Play. A loaded banner not yet shown is shown through the parent's show(),
                // not this override, so no new listener is installed.
                if (OSUtils.isViewOnScreen(InlineBanner.this)) {
                    if (isLoaded()) {
                        if (isShown()) {
                            if (!isViewOnScreen) {
                                webView.loadUrl("javascript:Mobster.Animation.Play()");
                            }
                            isViewOnScreen = true;
                        } else {
                            InlineBanner.super.show();
                        }
                    }
                } else {
                    if (isLoaded() && isShown()) {
                        if (isViewOnScreen) {
                            webView.loadUrl("javascript:Mobster.Animation.Pause()");
                        }
                        isViewOnScreen = false;
                    }
                }

                // Returning true lets the draw go ahead.
                return true;
            }
        };
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    public void onBannerClose() {
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onBannerClose();
    }

    @Override
    public void hide() {
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.loadUrl("about:blank");
        }
        if (button != null) {
            button.setDuration(0);
            button.setUseAnimation(false);
            button.setVisibility(View.GONE);
        }
        // The close URL is requested only when both banner data and executor exist. Clearing
        // bannerData afterwards makes onMeasure stop resizing.
        if (bannerData != null && executorService != null) {
            executorService.execute(new GetRequest(bannerData.getCloseUrl()));
        }
        bannerData = null;
    }

    @Override
    public void onBannerOpenClose(@Nullable String urlForReload) {
        if (bannerData != null) {
            // A banner already used is blanked and hidden; otherwise a given URL reloads it. With
            // no banner data, nothing happens.
            if (bannerData.isWasUsed()) {
                if (webView != null) {
                    webView.loadUrl("about:blank");
                    webView.setVisibility(View.GONE);
                }
                if (button != null) {
                    button.setVisibility(View.GONE);
                    button.setUseAnimation(false);
                    button.setDuration(0);
                }
            } else if (urlForReload != null) {
                super.onBannerReload(urlForReload);
            }
        }
    }
}
