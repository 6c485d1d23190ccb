/*
 * A transparent, JavaScript-enabled WebView for banner content. Its client treats mobster: links
 * as commands from the page: the authority names the action, query parameters carry links, and
 * each action goes to the banner action listener instead of being loaded. Other schemes return
 * false, so the WebView loads them normally. Attaching to and detaching from a window are reported
 * to a separate view listener. MOBSTER_PAUSE and MOBSTER_PLAY are javascript: URLs that call the
 * page's Mobster.Animation functions.
 */
package agency.mobster.customs;

import agency.mobster.Mobster;
import agency.mobster.interfaces.OnBannerActionListener;
import agency.mobster.interfaces.OnViewListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Customized web view for displaying ADs in banner ad type.
 * Also handles banner events
 */
public class CWebView extends WebView {

    public static final String MOBSTER_PAUSE = "javascript:Mobster.Animation.Pause()";
    public static final String MOBSTER_PLAY = "javascript:Mobster.Animation.Play()";
    public static final String DEFAULT = "about:blank";

    private OnBannerActionListener bannerActionListener;
    private OnViewListener viewListener = null;

    @SuppressLint("SetJavaScriptEnabled")
    public CWebView(Context context) {
        super(context);

        setWebViewClient(new CustomWebViewClient());

        WebSettings webSettings = getSettings();
        if (webSettings != null) {
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            // Media may play without a user tap from API 17, where this setting exists. From API
            // 21, mixed content (plain HTTP resources inside an HTTPS page) is refused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            super.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            super.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

         //Disable scroll bars
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // Transparent background
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setBannerActionListener(OnBannerActionListener listener) {
        bannerActionListener = listener;
    }

    public void removeBannerActionListener() {
        bannerActionListener = null;
    }

    /**
     * A null listener is ignored, so clearing the view listener needs removeViewListener.
     */
    public void setViewListener(OnViewListener listener) {
        if (listener != null)
            viewListener = listener;
    }

    public void removeViewListener() {
        viewListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        // The listener hears onCreate before super attaches the view, and onDestroy before super
        // detaches it.
        if (viewListener != null)
            viewListener.onCreate();

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (viewListener != null)
            viewListener.onDestroy();

        super.onDetachedFromWindow();
    }

    private final class CustomWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            // Favicon loads return before reaching the default callback.
            if (url.contains("favicon.ico"))
                return;

            super.onLoadResource(view, url);
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returning null, as the default implementation also does, leaves the request to the
            // WebView's normal loading.
            if (url.contains("favicon.ico"))
                return null;

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(Mobster.getTAG(), "Banner MSG: '" + url + "'");

            // Uri.parse does not throw on malformed text; only URLs with the mobster scheme are
            // treated as commands.
            Uri uri = Uri.parse(url);
            if (uri == null) return false;

            String method = null;

            if (uri.getScheme().equals("mobster")) {
                method = uri.getAuthority();
            }  else {
                return false;
            }

            switch (method) {
                case "open":
                    String openLink = uri.getQueryParameter("link");
                    if (openLink == null) return true;

                    if (bannerActionListener != null)
                        bannerActionListener.onBannerOpenLink(openLink);

                    return true;
                case "close":
                    if (bannerActionListener != null)
                        bannerActionListener.onBannerClose();

                    return true;
                case "ready":
                    if (bannerActionListener != null)
                        bannerActionListener.onBannerReady();

                    return true;
                case "open_close":
                    // open_close sends both links even when absent, so the listener may receive
                    // null for link or rlink.
                    String linkOpen = uri.getQueryParameter("link");
                    if (bannerActionListener != null)
                        bannerActionListener.onBannerOpenLink(linkOpen);

                    String linkClose = uri.getQueryParameter("rlink");
                    if (bannerActionListener != null)
                        bannerActionListener.onBannerOpenClose(linkClose);

                    return true;
                case "reload":
                    String linkRel = uri.getQueryParameter("link");
                    // As with open, a reload without a link is consumed with no callback.
                    if (linkRel == null) return true;

                    if (bannerActionListener != null)
                        bannerActionListener.onBannerReload(linkRel);

                    return true;
                case "complete":
                    if (bannerActionListener != null)
                        bannerActionListener.onBannerCompleted();

                    return true;
            }

            return false;
        }
    }
}
