/*
 * Base view for ad banners: a FrameLayout holding a web view that renders the ad, with a close
 * button laid over it. Loading runs a DataLoader on a single-thread executor. Its callbacks first
 * deliver the banner parameters, which point the web view at the ad resource, and then completion,
 * which marks the banner loaded and notifies loading listeners. The page signals readiness through
 * onBannerReady, which pushes the banner data into the page script, and clicks and closes come
 * back as action callbacks. show, hide and onBannerClose move the isLoaded and isShown flags and
 * notify showing and action listeners, while subclasses choose the banner type and request key
 * through loadBanner(String).
 */
package agency.mobster.abstractions;

import agency.mobster.activities.NavigatorActivity;
import agency.mobster.customs.CButton;
import agency.mobster.customs.CWebView;
import agency.mobster.data.BannerData;
import agency.mobster.enums.BannerType;
import agency.mobster.interfaces.OnBannerActionListener;
import agency.mobster.interfaces.OnBannerLoadingListener;
import agency.mobster.listeners.BannerActionListener;
import agency.mobster.listeners.BannerLoadingListener;
import agency.mobster.listeners.BannerShowingListener;
import agency.mobster.runnables.DataLoader;
import agency.mobster.runnables.GetRequest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class AbstractBanner extends FrameLayout implements OnBannerActionListener,
        OnBannerLoadingListener {


    // One worker per banner, so loader runs and confirmation requests from this banner run in the
    // order they were submitted.
    protected ExecutorService executorService;

    // The listener lists allow duplicates, and a listener added twice is notified twice; each
    // invoke method skips null entries and swallows listener exceptions so that the remaining
    // listeners still run.
    ArrayList<BannerActionListener> bannerActionListeners;

    ArrayList<BannerLoadingListener> bannerLoadingListeners;

    ArrayList<BannerShowingListener> bannerShowingListeners;

    protected CWebView webView;

    protected CButton button;

    protected static final int MATCH_PARENT = FrameLayout.LayoutParams.MATCH_PARENT;

    protected static final int WRAP_CONTENT = FrameLayout.LayoutParams.WRAP_CONTENT;

    protected BannerData bannerData;

    // Set by onBannerCompleted and cleared by show, hide, onBannerClose and each new load, so it
    // is true only between a finished load and the next show.
    private boolean isLoaded = false;

    // True from show until hide, onBannerClose or a new load.
    private boolean isShown = false;

    // The most recent loader; each new load or reload cancels it before replacing it.
    private DataLoader dataLoader;


    public AbstractBanner(@NonNull Context context) {
        super(context);
        executorService = Executors.newSingleThreadExecutor();
        bannerActionListeners = new ArrayList<>();
        bannerLoadingListeners = new ArrayList<>();
        bannerShowingListeners = new ArrayList<>();
        // The listener lists are created before init, so they exist before the web view and button
        // are wired to this banner's callbacks.
        init();
    }

    public AbstractBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        executorService = Executors.newSingleThreadExecutor();
        bannerActionListeners = new ArrayList<>();
        bannerLoadingListeners = new ArrayList<>();
        bannerShowingListeners = new ArrayList<>();
        init();
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public boolean isShown() {
        return isShown;
    }

    private void init() {
        webView = new CWebView(getContext());
        webView.setBannerActionListener(this);
        button = new CButton(getContext());
        button.setButtonCloseListener(this);
        // The web view fills the layout, and the button is added second so it is drawn above it.
        addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        addView(button);
    }

    @Override
    public void onBannerReady() {
        if (webView != null && bannerData != null) {
            // The banner data string goes into the script unquoted, so it has to be a valid script
            // expression, such as a JSON object.
            webView.loadUrl(String.format("javascript:Mobster.setBannerData(%s)", bannerData.getBannerData()));
        }
    }

    @Override
    public void onBannerReload(String url) {
        // Reloads only act once parameters have arrived; the old loader is cancelled even when the
        // new url is empty, which leaves nothing loading.
        if (bannerData == null) return;

        if (dataLoader != null) {
            dataLoader.cancel();
        }

        if (!TextUtils.isEmpty(url)) {
            dataLoader = new DataLoader(url);
            dataLoader.setOnBannerLoadingListener(this);
            if (executorService != null) {
                executorService.execute(dataLoader);
            }
        }

    }

    protected void loadBanner(final BannerType type, final String prefix, final String r_token) {
        if (dataLoader != null) {
            dataLoader.cancel();
        }
        // Without both a key and a token nothing starts, but the previous loader has already been
        // cancelled and the flags keep their values.
        if (!TextUtils.isEmpty(prefix) && !TextUtils.isEmpty(r_token)) {
            // The loader gets a one-entry map from key to token; AbstractFlexBanner passes the key
            // rhash, giving {rhash=token}.
            HashMap<String, String> map = new HashMap<String, String>() {{
                put(prefix, r_token);
            }};
            // The flags are reset before the loader starts, so a banner that was loaded or shown
            // reports neither until the new load completes.
            isLoaded = false;
            isShown = false;
            dataLoader = new DataLoader(getContext(), type, map);
            dataLoader.setOnBannerLoadingListener(this);
            if (executorService != null) {
                executorService.execute(dataLoader);
            }
        }
    }

    @Override
    public void onBannerOpenLink(String url) {
        // Click listeners fire before the data check, so a click is reported even when the banner
        // data has already been cleared.
        invokeBannerActionClick();
        if (bannerData != null) {
            if (bannerData.isOpenInBrowser()) {
                openLinkInBrowser(url);
            } else {
                openInWebView(url);
            }
            // The data is marked used after the link is opened, whichever way it was opened.
            bannerData.setWasUsed();
        }
    }

    public boolean isFullscreen() {
        if (bannerData != null) {
            return bannerData.isFullScreen();
        }
        return false;
    }

    private void openInWebView(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Context context = getContext();
                Intent intent = new Intent(context, NavigatorActivity.class);
                intent.putExtra("url", url);
                context.startActivity(intent);
            } catch (Exception e) {
                //eat
            }
        }
    }

    private void openLinkInBrowser(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Context context = getContext();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                context.startActivity(browserIntent);
                // Leaving the application is reported only after the browser starts without
                // throwing; opening in NavigatorActivity does not report it.
                invokeBannerLeftApplication();
            } catch (Exception e) {
                //eat
            }
        }
    }

    public void show() {
        // Only a loaded banner with data is shown, and because isLoaded is cleared at the end, a
        // second call does nothing.
        if (isLoaded && bannerData != null) {
            isShown = true;

            if (webView != null) {
                webView.setVisibility(VISIBLE);
                webView.loadUrl("javascript:Mobster.Animation.Play()");
            }

            if (button != null) {
                button.setVisibility(VISIBLE);
                button.show();
            }

            // The show confirmation request and the showing listeners both need the executor; data
            // without a confirm url still notifies the listeners.
            if (executorService != null) {
                String bannerShowConfirmUrl = bannerData.getBannerShowConfirmUrl();
                if (bannerShowConfirmUrl != null) {
                    executorService.execute(new GetRequest(bannerShowConfirmUrl));
                }
                invokeBannerShowingListener();
            }

            // A banner that has been shown has to be loaded again before the next show.
            isLoaded = false;
        }
    }

    @Override
    public void onBannerCompleted() {
        // Completion without any parameters received counts as a failure, so listeners are told
        // the load failed rather than succeeded.
        if (bannerData != null) {
            isLoaded = true;
            invokeBannerLoadingSuccesful();
        } else {
            invokeBannerLoadingFailed();
        }
    }

    @Override
    public void onBannerClose() {
        if (isLoaded) {
            isLoaded = false;
        }
        if (isShown) {
            isShown = false;
        }
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.setVisibility(GONE);
        }

        if (button != null) {
            button.setDuration(0);
            button.setUseAnimation(false);
            button.setVisibility(GONE);
        }
        // Dropping the data stops onBannerReady and onBannerReload from acting on the closed
        // banner; unlike hide, no close url request is sent.
        bannerData = null;
        invokeBannerActionClose();
    }

    @Override
    public void onBannerParamsLoaded(@NonNull BannerData bannerData) {
        this.bannerData = bannerData;

        if (button != null) {
            // The close button's animation and delay are set from the parameters before the web
            // view starts loading the resource.
            button.setUseAnimation(bannerData.isCloseAnimated());
            button.setDuration(bannerData.getCloseDelay());
        }

        if (webView != null) {
            webView.loadUrl(bannerData.getBannerResourceUrl());
        }
    }

    @Override
    public void onBannerDataLoadingFailed() {
        invokeBannerLoadingFailed();
    }

    protected void invokeBannerLoadingSuccesful() {
        if (bannerLoadingListeners != null) {
            for (BannerLoadingListener listener : bannerLoadingListeners) {
                if (listener != null) {
                    try {
                        listener.onLoadingSuccesful();
                    } catch (Exception e) {
                        //eat
                    }
                }
            }
        }
    }

    protected void invokeBannerLoadingFailed() {
        if (bannerLoadingListeners != null) {
            for (BannerLoadingListener listener : bannerLoadingListeners) {
                if (listener != null) {
                    try {
                        listener.onLoadingFailed();
                    } catch (Exception e) {
                        //eat
                    }
                }
            }
        }
    }

    public void addBannerLoadingListener(BannerLoadingListener bannerLoadingListener) {
        if (bannerLoadingListeners != null) {
            bannerLoadingListeners.add(bannerLoadingListener);
        }
    }

    public void removeBannerLoadingListener(BannerLoadingListener bannerLoadingListener) {
        if (bannerLoadingListeners != null) {
            bannerLoadingListeners.remove(bannerLoadingListener);
        }
    }

    protected void invokeBannerActionClick() {
        if (bannerActionListeners != null) {
            for (BannerActionListener actionListener : bannerActionListeners) {
                if (actionListener != null) {
                    try {
                        actionListener.onBannerClick();
                    } catch (Exception e) {
                        //eat
                    }
                }
            }
        }
    }

    protected void invokeBannerActionClose() {
        if (bannerActionListeners != null) {
            for (BannerActionListener actionListener : bannerActionListeners) {
                if (actionListener != null) {
                    try {
                        actionListener.onBannerClose();
                    } catch (Exception e) {
                        //eat
                    }
                }
            }
        }
    }

    protected void invokeBannerLeftApplication() {
        if (bannerActionListeners != null) {
            for (BannerActionListener actionListener : bannerActionListeners) {
                if (actionListener != null) {
                    try {
                        actionListener.onBannerLeftApplication();
                    } catch (Exception e) {
                        //eat
                    }
                }
            }
        }
    }

    public void addBannerActionListener(BannerActionListener bannerActionListener) {
        if (bannerActionListeners != null) {
            bannerActionListeners.add(bannerActionListener);
        }
    }

    public void removeBannerActionListener(BannerActionListener bannerActionListener) {
        if (bannerActionListeners != null) {
            bannerActionListeners.remove(bannerActionListener);
        }
    }

    protected void invokeBannerShowingListener() {
        if (bannerShowingListeners != null) {
            for (BannerShowingListener bannerShowingListener : bannerShowingListeners) {
                if (bannerShowingListener != null) {
                    try {
                        bannerShowingListener.onBannerShowing();
                    } catch (Exception e) {
                        //eat
                    }
                }
            }
        }
    }

    public void addBannerShowingListener(BannerShowingListener bannerShowingListener) {
        if (bannerShowingListeners != null) {
            bannerShowingListeners.add(bannerShowingListener);
        }
    }

    public void removeBannerShowingListener(BannerShowingListener bannerShowingListener) {
        if (bannerShowingListeners != null) {
            bannerShowingListeners.remove(bannerShowingListener);
        }
    }

    // Subclasses supply the banner type and key, and pass the caller's token on to the protected
    // overload.
    public abstract void loadBanner(String r_token);

    @Override
    public abstract void onBannerOpenClose(@Nullable String url);

    public void hide() {
        if (isLoaded) {
            isLoaded = false;
        }
        if (isShown) {
            isShown = false;
            // Close listeners are told of a hide only when the banner was visible.
            invokeBannerActionClose();
        }
        if (dataLoader != null) {
            dataLoader.cancel();
        }
        if (webView != null) {
            webView.setVisibility(GONE);
            webView.loadUrl("about:blank");
        }
        if (button != null) {
            button.setVisibility(GONE);
            button.setUseAnimation(false);
            button.setDuration(0);
        }

        // The close url is requested from the data before the data is cleared; with no data,
        // because nothing was loaded or the banner was already closed, no request is sent.
        if (bannerData != null) {
            if (executorService != null) {
                executorService.execute(new GetRequest(bannerData.getCloseUrl()));
            }
        }
        if (bannerData != null) {
            bannerData = null;
        }
    }
}
