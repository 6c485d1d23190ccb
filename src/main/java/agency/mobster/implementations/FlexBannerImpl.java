/*
 * Shows a flex banner in a web view with a round close button, and onMeasure lays both out from
 * the current BannerData. In full-screen mode the web view fills the free space and the button
 * goes to its configured corner. Otherwise the web view gets a share of the screen height, plus
 * margins that leave room for half the button, and the button sits on the edge away from the
 * banner's anchor. dispose and onBannerOpenClose blank the web view, hide the button, queue the
 * close URL request and clear the data; onBannerClose also collapses the parent.
 */
package agency.mobster.implementations;

import agency.mobster.R;
import agency.mobster.abstractions.AbstractFlexBanner;
import agency.mobster.runnables.GetRequest;
import agency.mobster.utils.Views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FlexBannerImpl extends AbstractFlexBanner {

    /**
     * The cross icon is set only when the base constructor created a button.
     */
    public FlexBannerImpl(@NonNull Context context) {
        super(context);

        if(button != null){
            button.setButtonImageSource(R.drawable.ic_mobster_cross_circle);
        }
    }

    @Override
    public void dispose() {
        if(webView != null){
            webView.setVisibility(GONE);
            webView.loadUrl("about:blank");
        }

        if(button != null){
            button.setVisibility(GONE);
            button.setUseAnimation(false);
            button.setDuration(0);
        }

        // The close URL is read before bannerData is cleared, and clearing the data makes later
        // onMeasure passes skip all layout work.
        if (bannerData != null) {
            if(executorService != null){
                // The request is handed to the executor instead of running on the calling thread.
                executorService.execute(new GetRequest(bannerData.getCloseUrl()));
            }
        }

        bannerData = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without data the layout params stay as they were and only the base measure runs.
        if(bannerData != null){
            // One computed size is used for both width and height, so the button is square.
            int height = Views.calculateButtonSize(getContext(), bannerData);
            FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) button.getLayoutParams();
            buttonParams.height = height;
            buttonParams.width = height;

            if (bannerData.isFullScreen()) { //Banner-Height ist 100%, soll es den gesamten freien Platz belegen - Wir befinden uns im Vollbildmodus.
                buttonParams.gravity = bannerData.getCloseGravity(); //In diesem Modus steht der Schliessen-Knopf an der angegebenen Position

                // In full-screen mode both the parent and this view wrap their content, so the
                // height set on the web view decides the overall size.
                View content = (View) this.getParent();
                if(content != null){
                    content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                ((FrameLayout.LayoutParams) this.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;

                FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) webView.getLayoutParams());
                params.setMargins(0, 0, 0, 0);
                params.height = Views.getFlexBannerFullscreen(this);
            } else {
                View content = (View) this.getParent();
                if(content != null){
                    // When the payload disables scrolling, the parent is stretched to the
                    // full-screen height instead of wrapping the banner.
                    if(bannerData.isInterceptTouch()){
                        content.getLayoutParams().height = Views.getFlexBannerFullscreen(this);
                    }else{
                        content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
                params.gravity = bannerData.getBannerGravity();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
                // getBannerHeight prefers a positive p_height over height when sizing the web
                // view.
                webParams.height = Views.getPartOfScreenHeight(this.getContext(), bannerData.getBannerHeight());
                // getBannerGravity yields TOP, CENTER or BOTTOM; any other value takes the TOP
                // branch through the default label.
                switch (params.gravity){
                    default:
                    case Gravity.TOP:
                        // Half the button size is left below the web view, so the bottom-anchored
                        // button lies across the web view's lower edge by half its height.
                        webParams.setMargins(0, 0, 0, height / 2);

                        if (bannerData.getBannerGravity() == (Gravity.START | Gravity.TOP)) { //When position=left-top then we are setting close button to left-bottom
                            buttonParams.gravity = Gravity.START | Gravity.BOTTOM;
                        } else if (bannerData.getBannerGravity() == (Gravity.END | Gravity.TOP)) { //When position=top-right then we are setting close button to right-bottom
                            buttonParams.gravity = Gravity.END | Gravity.BOTTOM;
                        } else {
                            buttonParams.gravity = Gravity.END | Gravity.BOTTOM;
                        }
                        break;
                    case Gravity.BOTTOM:
                        // The mirror case: half the button size above the web view, with the
                        // button anchored to the top.
                        webParams.setMargins(0, height / 2, 0, 0);

                        if (bannerData.getBannerGravity() == (Gravity.START | Gravity.BOTTOM)) { //When position=left-bottom then we are setting close button to left-top
                            buttonParams.gravity = Gravity.START | Gravity.TOP;
                        } else if (bannerData.getBannerGravity() == (Gravity.END | Gravity.BOTTOM)) { //When position=right-bottom then we are setting close button to right-top
                            buttonParams.gravity = Gravity.END | Gravity.TOP;
                        } else {
                            buttonParams.gravity = Gravity.END | Gravity.TOP;
                        }

                        break;
                    case Gravity.CENTER:
                        // A centered banner keeps half a button of space on both sides and uses
                        // the configured close position.
                        webParams.setMargins(0, height / 2, 0, height / 2);
                        buttonParams.gravity = bannerData.getCloseGravity(); //In diesem Modus steht der Schliessen-Knopf an der angegebenen Position
                        break;
                }
            }
        }

        // The height mode becomes UNSPECIFIED while the size is kept, so wrapping children are not
        // capped at the height the parent offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED));
    }

    @Override
    public void onBannerOpenClose(@Nullable String redirect_url){
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.setVisibility(GONE);
        }

        if (button != null) {
            button.setVisibility(GONE);
            button.setDuration(0);
            button.setUseAnimation(false);
        }

        if (bannerData != null) {
            if(executorService != null){
                executorService.execute(new GetRequest(bannerData.getCloseUrl()));
            }
        }

        bannerData = null;
        invokeBannerActionClose();
    }

    @Override
    public void onBannerClose(){
        // The parent is shrunk to zero height before the base close handling runs, which frees the
        // space the banner took.
        View content = (View) this.getParent();
        if(content != null){
            content.getLayoutParams().height = 0; //Content-View auf eine Null-Hoehe verkleinern
        }

        super.onBannerClose();
    }
}
