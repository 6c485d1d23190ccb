package agency.mobster.activities;

import agency.mobster.Mobster;
import agency.mobster.R;
import agency.mobster.interfaces.OnActivityListener;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

/**
 * Browser activity for opening links inside the app.
 */
public final class NavigatorActivity extends Activity implements View.OnClickListener {

    WebView webView;
    String url;

    private static OnActivityListener activityListener;

    public static void setActivityListener(OnActivityListener listener) {
        activityListener = listener;
    }

    public static void removeActivityListener() {
        activityListener = null;
    }

    private static NavigatorActivity activity;

    public static NavigatorActivity getInstance() {
        return activity;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        // Exceptions from the listener's create callback are swallowed so the page still loads;
        // the finish and restart callbacks are not guarded this way.
        if (activityListener != null) try {
            activityListener.onActivityCreate();
        } catch (Exception ignored){}

        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();

        // The layout must contain close_webview, go_back, go_forward and web_view, or the calls
        // below fail with a NullPointerException.
        super.setContentView(R.layout.activity_url_navigator);

        Intent intent = getIntent();
        if (intent != null) url = intent.getStringExtra("url");

        findViewById(R.id.close_webview).setOnClickListener(this);
        findViewById(R.id.go_back).setOnClickListener(this);
        findViewById(R.id.go_forward).setOnClickListener(this);
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new NavigatorWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // With no url the activity finishes during onCreate, which still notifies the listener
        // through the overridden finish.
        if (url == null) {
            finish();
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        // The checks are independent; back and forward do nothing when the history has no entry in
        // that direction.
        int id = v.getId();
        if (id == R.id.go_back && webView.canGoBack())
            webView.goBack();
        if (id == R.id.go_forward && webView.canGoForward())
            webView.goForward();
        if (id == R.id.close_webview)
            finish();
    }

    @Override
    public void finish() {
        if (activityListener != null) activityListener.onActivityFinish();

        super.finish();
    }

    @Override
    protected void onRestart() {
        if (activityListener != null) activityListener.onActivityRestart();
        super.onRestart();
    }

    private final class NavigatorWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.startsWith("intent://")) {

                try {
                    Context context = view.getContext();

                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {

                        // Requiring BROWSABLE and clearing component and selector mean the launch
                        // goes to activities that accept browsable links, not to one the page
                        // names directly.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);

                        view.stopLoading();

                        PackageManager packageManager = context.getPackageManager();
                        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null) {
                            context.startActivity(intent);
                            finish();
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (URLUtil.isNetworkUrl(fallbackUrl))
                                view.loadUrl(fallbackUrl);
                        }
                        return true;
                    }

                } catch (URISyntaxException e) {
                    // A malformed intent URI is only logged and falls through to return false.
                    Log.d(Mobster.getTAG(), "Can't resolve intent");
                }
            }

            return false;
        }
    }
}
