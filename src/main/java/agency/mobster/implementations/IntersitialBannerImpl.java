/*
 * Shows a banner at full size inside IntersitialActivity and ties its teardown to that activity's
 * lifecycle. Each closing path registers a listener on IntersitialActivity and then finishes the
 * activity. The listener's onActivityFinish blanks the web view, stops the button animation, sends
 * the close URL request, clears the data and unregisters itself. Attaching and detaching start or
 * stop the web content while data is present, and loadBanner always asks for the flex banner type.
 */
package agency.mobster.implementations;

import agency.mobster.R;
import agency.mobster.abstractions.AbstractBanner;
import agency.mobster.activities.IntersitialActivity;
import agency.mobster.activities.NavigatorActivity;
import agency.mobster.enums.BannerType;
import agency.mobster.interfaces.OnActivityListenerImpl;
import agency.mobster.runnables.GetRequest;
import agency.mobster.utils.Views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class IntersitialBannerImpl extends AbstractBanner {
    public IntersitialBannerImpl(@NonNull Context context) {
        super(context);

        init(context);
    }

    public IntersitialBannerImpl(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Both this view and its web view match the parent, so the banner fills the activity.
     */
    private void init(Context context) {
        setLayoutParams(getMatchParentParams());
        webView.setLayoutParams(getMatchParentParams());
        button.setButtonImageSource(R.drawable.ic_mobster_cross_circle);
    }

    @Override
    public void onBannerOpenClose(@Nullable String redirect_url) {
        // The close URL is read now, because bannerData is cleared below right after registration.
        final String closeUrl = bannerData != null ? bannerData.getCloseUrl() : null;
        // Nothing is torn down at this point; the work waits until the activity reports that it
        // finished or restarted.
        IntersitialActivity.setActivityListener(new OnActivityListenerImpl() {
            @Override
            public void onActivityFinish() {
                if (webView != null) {
                    webView.loadUrl("about:blank");
                }

                if (button != null) {
                    button.setUseAnimation(false);
                    button.setDuration(0);
                }

                if (closeUrl != null) {
                    if (executorService != null) {
                        executorService.execute(new GetRequest(closeUrl));
                    }
                }

                bannerData = null;
                IntersitialActivity.removeActivityListener();
            }

            @Override
            public void onActivityRestart() {
                // A restart finishes the activity at once and reports the close action.
                IntersitialActivity activity = IntersitialActivity.getInstance();
                if (activity != null) {
                    activity.finish();
                }

                invokeBannerActionClose();
            }
        });

        // Cleared right away, so onMeasure and the attach and detach hooks treat the banner as
        // gone before the activity finishes.
        bannerData = null;
    }

    @Override
    public void loadBanner(String r_token) {
        // Every interstitial request goes out as the flex type with the rhash key and the given
        // token.
        super.loadBanner(BannerType.FLEX, "rhash", r_token);
    }

    @Override
    public void hide() {
        final IntersitialActivity activity = IntersitialActivity.getInstance();
        // The listener is registered before finish() is called, so it is in place by the time the
        // activity starts finishing.
        IntersitialActivity.setActivityListener(new OnActivityListenerImpl() {
            @Override
            public void onActivityFinish() {
                if (webView != null) {
                    webView.loadUrl("about:blank");
                }

                if (button != null) {
                    button.setUseAnimation(false);
                    button.setVisibility(GONE);
                    button.setDuration(0);
                }

                // Here bannerData is read when the activity finishes, so the close URL comes from
                // whatever data is present at that moment.
                if (bannerData != null) {
                    if (executorService != null) {
                        executorService.execute(new GetRequest(bannerData.getCloseUrl()));
                    }
                }

                bannerData = null;
                invokeBannerActionClose();

                IntersitialActivity.removeActivityListener();
            }
        });

        if (activity != null) {
            activity.finish();
        }

        // The navigator activity is finished as well, so hide closes both screens when they exist.
        final NavigatorActivity nActivity = NavigatorActivity.getInstance();
        if (nActivity != null) {
            nActivity.finish();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bannerData != null) {
            // Only the square button size depends on the data, because init already made the web
            // view match its parent.
            int height = Views.calculateButtonSize(getContext(), bannerData);
            FrameLayout.LayoutParams button_params = (FrameLayout.LayoutParams) button.getLayoutParams();
            button_params.height = height;
            button_params.width = height;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public ViewGroup.LayoutParams getMatchParentParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onAttachedToWindow() {
        // Replays the banner animation through a JavaScript call and shows the button, but only
        // when data exists and the view is shown.
        if (bannerData != null && isShown()) {
            if (webView != null) {
                webView.loadUrl("javascript:Mobster.Animation.Play()");
            }

            if (button != null) {
                button.show();
            }
        }

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Loading about:blank stops the banner content when a shown banner leaves the window.
        if (bannerData != null && isShown() && webView != null) {
            webView.loadUrl("about:blank"); //Close webview
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onBannerClose() {
        // Uses the same order as hide, listener first and then finish, but leaves the navigator
        // activity open.
        IntersitialActivity activity = IntersitialActivity.getInstance();
        IntersitialActivity.setActivityListener(new OnActivityListenerImpl() {
            @Override
            public void onActivityFinish() {
                if (webView != null) {
                    webView.loadUrl("about:blank");
                }

                if (button != null) {
                    button.setDuration(0);
                    button.setVisibility(GONE);
                    button.setUseAnimation(false);
                }

                if (bannerData != null) {
                    if (executorService != null) {
                        executorService.execute(new GetRequest(bannerData.getCloseUrl()));
                    }
                }

                bannerData = null;
                invokeBannerActionClose();

                IntersitialActivity.removeActivityListener();
            }
        });

        if (activity != null) {
            activity.finish();
        }
    }
}
