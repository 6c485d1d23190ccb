package agency.mobster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import agency.mobster.abstractions.AbstractBanner;
import agency.mobster.interfaces.IBanner;
import agency.mobster.listeners.BannerActionListener;
import agency.mobster.listeners.BannerLoadingListener;
import agency.mobster.listeners.BannerShowingListener;
import agency.mobster.stub.StubAdServer;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared setup for the ad library's tests: the stand-in ad server (the library's base URL points at
 * it), a host activity, a listener that records the banner's events, and the page's part (Robolectric's
 * WebView runs no page, so the tests send its mobster:// messages through the banner's WebViewClient).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {

    protected StubAdServer server;
    protected Activity activity;
    protected final List<String> events = new ArrayList<>();
    protected final Events listener = new Events();

    @Before
    public void startServer() throws Exception {
        server = new StubAdServer().offer("inline-1", 20, "browser").offer("webview-1", 20, "webview")
                .offer("flex-1", 25, "browser").offer("full-1", 100, "browser");
        System.setProperty("mobster.baseUrl", server.base());
        Mobster.init(RuntimeEnvironment.getApplication(), "app-7");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        System.clearProperty("mobster.baseUrl");
        server.stop();
    }

    /** Records every banner event by name, in order. */
    protected final class Events implements BannerLoadingListener, BannerShowingListener, BannerActionListener {
        public void onLoadingSuccesful() { events.add("loaded"); }
        public void onLoadingFailed() { events.add("failed"); }
        public void onBannerShowing() { events.add("showing"); }
        public void onBannerClick() { events.add("click"); }
        public void onBannerLeftApplication() { events.add("left"); }
        public void onBannerClose() { events.add("close"); }
    }

    protected <T extends IBanner> T listen(T banner) {
        banner.addBannerLoadingListener(listener);
        banner.addBannerShowingListener(listener);
        banner.addBannerActionListener(listener);
        return banner;
    }

    protected <T extends AbstractBanner> T listen(T banner) {
        banner.addBannerLoadingListener(listener);
        banner.addBannerShowingListener(listener);
        banner.addBannerActionListener(listener);
        return banner;
    }

    /** The banner view inside an IntersitialBanner, FlexBanner or FlexLayout (their private field). */
    protected static AbstractBanner impl(IBanner holder) throws Exception {
        java.lang.reflect.Field field = holder.getClass().getDeclaredField("banner");
        field.setAccessible(true);
        return (AbstractBanner) field.get(holder);
    }

    protected static WebView web(AbstractBanner banner) {
        return (WebView) banner.getChildAt(0);
    }

    /** The last URL the library loaded into the banner's web view (page, javascript: call or blank). */
    protected static String lastUrl(AbstractBanner banner) {
        return shadowOf(web(banner)).getLastLoadedUrl();
    }

    /** The page sends mobster://{message}. */
    protected static void page(AbstractBanner banner, String message) {
        WebView web = web(banner);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mobster://" + message);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 30 s (a first load in a busy JVM is slow). */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the stand-in to receive a request on the path, and returns it as a full URI. */
    protected Uri hit(String path) throws InterruptedException {
        String request = server.await(path, 30000);
        assertNotNull("no request to " + path, request);
        idle();
        return Uri.parse(server.base() + request.substring(1));
    }

    /** Waits for a banner JSON request on the path (an ad request or a reload), then for the banner page. */
    protected Uri loaded(AbstractBanner banner, String path) throws InterruptedException {
        Uri request = hit(path);
        waitFor("banner page", () -> String.valueOf(lastUrl(banner)).startsWith(server.base() + "banner.html"));
        return request;
    }

    /** The page's ready message; returns the banner data the library hands to the page. */
    protected static JSONObject ready(AbstractBanner banner) throws Exception {
        page(banner, "ready");
        String call = lastUrl(banner);
        String prefix = "javascript:Mobster.setBannerData(";
        if (!call.startsWith(prefix)) fail("no setBannerData call: " + call);
        return new JSONObject(call.substring(prefix.length(), call.length() - 1));
    }

    /** The page's ready and complete messages, which end the loading with onLoadingSuccesful. */
    protected JSONObject complete(AbstractBanner banner) throws Exception {
        JSONObject data = ready(banner);
        page(banner, "complete");
        assertEquals("loaded", events.get(events.size() - 1));
        return data;
    }

    /** Loads the inline banner by token through the page's ready and complete, and shows it; returns the page's data. */
    protected JSONObject showInline(InlineBanner banner, String token) throws Exception {
        banner.loadBanner(token);
        loaded(banner, "app/ssp/inline/v3");
        JSONObject data = complete(banner);
        banner.show();
        return data;
    }
}
