/*
 * Hosts a flex banner inside a layout as a view that starts hidden and becomes visible through
 * show. Loading a new banner first disposes of any current one, and that also sends its close URL
 * request. onMeasure lays out the web view and the square close button from BannerData the same
 * way the flex banner view does. The differences are fill-vertical gravity in full-screen mode and
 * a height measure spec that is passed through unchanged. onBannerOpenClose only blanks and hides
 * the views and clears the data.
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
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FlexLayoutImpl extends AbstractFlexBanner {

    public FlexLayoutImpl(@NonNull Context context) {
        super(context);

        if (button != null) {
            button.setButtonImageSource(R.drawable.ic_mobster_cross_circle);
        }

        // Starts GONE so the view takes no space until show makes it visible.
        setVisibility(GONE);
    }

    @Override
    public void dispose() {
        if(webView != null){
            webView.setVisibility(GONE);
            webView.loadUrl("about:blank");
        }

        if(button != null){
            button.setVisibility(GONE);
            button.setDuration(0);
            button.setUseAnimation(false);
        }

        // The close URL is read before bannerData is cleared, and the request is handed to the
        // executor.
        if (bannerData != null) {
            if(executorService != null){
                executorService.execute(new GetRequest(bannerData.getCloseUrl()));
            }
        }

        bannerData = null;
    }

    @Override
    public void loadBanner(final String r_token){
        if(bannerData != null){
            dispose();
        }

        super.loadBanner(r_token);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(bannerData != null){
            int height = Views.calculateButtonSize(getContext(), bannerData);
            FrameLayout.LayoutParams btn_params = (FrameLayout.LayoutParams) button.getLayoutParams();
            btn_params.height = height;
            btn_params.width = height;

            // In full-screen mode both this view and the web view fill vertically, and the web
            // view takes its height from getFlexLayoutFullscreen with no margins.
            if (bannerData.isFullScreen()) { //Banner-Height ist 100%, soll es den gesamten freien Platz belegen - Wir befinden uns im Vollbildmodus.
                btn_params.gravity = bannerData.getCloseGravity(); //In diesem Modus steht der Schliessen-Knopf an der angegebenen Position

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT; //wir setzen die Hoehe zurueck
                params.gravity = Gravity.FILL_VERTICAL;

                FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
                webParams.height = Views.getFlexLayoutFullscreen(this); //hier soll Content den gesamten freien Platz belegen
                webParams.setMargins(0, 0, 0, 0);
                webParams.gravity = Gravity.FILL_VERTICAL;
            } else {
                FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
                // Outside full-screen mode the height comes from getBannerHeight, where a positive
                // p_height wins over height.
                webParams.height = Views.getPartOfScreenHeight(this.getContext(), bannerData.getBannerHeight());

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT; //wir setzen die Hoehe zurueck
                params.gravity = bannerData.getBannerGravity();

                // Only TOP, CENTER and BOTTOM come from getBannerGravity; other values take the
                // TOP branch through the default label.
                switch (params.gravity){
                    default:
                    case Gravity.TOP:
                        // Half the button size is left below the web view, so the bottom-anchored
                        // button sits across the web view's lower edge.
                        webParams.setMargins(0, 0, 0, height / 2);

                        if (bannerData.getBannerGravity() == (Gravity.START | Gravity.TOP)) { //When position=left-top then we are setting close button to left-bottom
                            btn_params.gravity = Gravity.START | Gravity.BOTTOM;
                        } else if (bannerData.getBannerGravity() == (Gravity.END | Gravity.TOP)) { //When position=top-right then we are setting close button to right-bottom
                            btn_params.gravity = Gravity.END | Gravity.BOTTOM;
                        } else {
                            btn_params.gravity = Gravity.END | Gravity.BOTTOM;
                        }
                        break;
                    case Gravity.BOTTOM:
                        // The mirror case: half the button size above the web view, with the
                        // button anchored to the top.
                        webParams.setMargins(0, height / 2, 0, 0);

                        if (bannerData.getBannerGravity() == (Gravity.START | Gravity.BOTTOM)) { //When position=left-bottom then we are setting close button to left-top
                            btn_params.gravity = Gravity.START | Gravity.TOP;
                        } else if (bannerData.getBannerGravity() == (Gravity.END | Gravity.BOTTOM)) { //When position=right-bottom then we are setting close button to right-top
                            btn_params.gravity = Gravity.END | Gravity.TOP;
                        } else {
                            btn_params.gravity = Gravity.END | Gravity.TOP;
                        }

                        break;
                    case Gravity.CENTER:
                        // A centered banner keeps half a button of space on both sides and uses
                        // the configured close position.
                        webParams.setMargins(0, height / 2, 0, height / 2);
                        btn_params.gravity = bannerData.getCloseGravity(); //In diesem Modus steht der Schliessen-Knopf an der angegebenen Position
                        break;
                }
            }
        }

        // The height spec is passed through unchanged, so this view is measured within the bounds
        // its parent offers.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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

        bannerData = null;
    }

    @Override
    public void show(){
        super.show();

        if(isShown()){
            setVisibility(VISIBLE);
        }
    }

    @Override
    public void hide(){
        setVisibility(GONE);
        super.hide();
    }
}
