/*
 * Drives an InlineBanner, set as the activity content, through loading, showing, hiding and
 * failing. Each test loads by token through the inline endpoint, where the token travels as phash;
 * the first test also checks the device and app parameters that the request carries. After show(),
 * the page is told to play, the show tracking request goes out and the view grows to its web
 * view's height. Closing, whether from the page or through hide(), hides the web view and blanks
 * it with about:blank. The last two tests check that both an unknown token and a missing network
 * end in onLoadingFailed.
 */
package agency.mobster;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

/** J3: an inline banner loaded by token, shown when loading succeeds, closed by its page. */
public class InlineBannerTest extends AdTestBase {

    private InlineBanner banner;

    @Before
    public void addBanner() {
        banner = listen(new InlineBanner(activity));
        // A WRAP_CONTENT height lets the test read the banner's own measured height after it
        // grows.
        activity.setContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Pending main-looper work runs here, so the banner is already attached and laid out when
        // a test starts.
        idle();
    }

    @Test
    public void loadsByTokenShowsAndClosesOnThePagesClose() throws Exception {
        banner.loadBanner("inline-1");
        Uri request = loaded(banner, "app/ssp/inline/v3");
        assertEquals("inline-1", request.getQueryParameter("phash"));
        assertTrue(request.getQueryParameterNames().containsAll(asList("appid", "uid", "android_id", "gaid",
                "carrier", "device", "wifi", "serial", "osv", "con", "lang", "langs", "t", "tz", "vpn",
                "appbuild", "lmt", "o", "dpi", "density")));
        assertEquals(Build.MANUFACTURER, request.getQueryParameter("make"));
        assertEquals(Build.MODEL, request.getQueryParameter("model"));
        assertEquals("android", request.getQueryParameter("os"));
        assertEquals("AN_1.0", request.getQueryParameter("sdk"));
        assertEquals(activity.getPackageName(), request.getQueryParameter("pack"));
        assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().widthPixels), request.getQueryParameter("w"));
        assertEquals("inline-1", complete(banner).getString("token"));

        banner.show();
        assertTrue(banner.isShown());
        assertEquals(View.VISIBLE, web(banner).getVisibility());
        // lastUrl is the last URL handed to the banner's web view. show() ends by telling the page
        // to play its animation through a javascript: URL.
        assertEquals("javascript:Mobster.Animation.Play()", lastUrl(banner));
        assertEquals("inline-1", hit("track/show").getQueryParameter("token"));
        // The growth only takes effect after 100 ms of main-looper time has passed, so the height
        // can be read only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the banner grows to its web view: 20 % of the screen height
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels * 20 / 100, banner.getHeight());
        assertEquals(asList("loaded", "showing"), events);

        page(banner, "close");
        assertEquals(asList("loaded", "showing", "close"), events);
        assertEquals(View.GONE, web(banner).getVisibility());
        assertEquals("about:blank", lastUrl(banner));
    }

    @Test
    public void showsAtTheBottomOfAFullWindowBeforeItGrows() throws Exception {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(new ListView(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ((ViewGroup) banner.getParent()).removeView(banner);
        column.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(column);
        idle();
        // Even with the list filling the window, showing still sends the show tracking request,
        // and the banner counts as shown.
        showInline(banner, "inline-1");
        assertEquals("inline-1", hit("track/show").getQueryParameter("token"));
        assertTrue(banner.isShown());
    }

    @Test
    public void hideBlanksItAndRequestsTheCloseUrl() throws Exception {
        showInline(banner, "inline-1");
        banner.hide();
        assertEquals("inline-1", hit("track/close").getQueryParameter("token"));
        assertEquals(View.GONE, web(banner).getVisibility());
        assertEquals("about:blank", lastUrl(banner));

        // loaded again, it waits for the next show() and draws as not shown
        banner.loadBanner("inline-1");
        loaded(banner, "app/ssp/inline/v3");
        complete(banner);
        // A pre-draw is dispatched by hand so that drawing happens after the new load. isShown
        // must stay false, because no show() followed that load.
        banner.getViewTreeObserver().dispatchOnPreDraw();
        assertFalse(banner.isShown());
    }

    @Test
    public void anUnknownTokenFailsLoading() throws Exception {
        banner.loadBanner("nobody");
        // The ad request is still sent; the failure comes from the server's answer, and no URL
        // ever reaches the web view.
        assertEquals("nobody", hit("app/ssp/inline/v3").getQueryParameter("phash"));
        waitFor("onLoadingFailed", () -> events.contains("failed"));
        assertNull(lastUrl(banner));
    }

    @Test
    public void withoutNetworkLoadingFailsAndNothingIsAsked() throws Exception {
        // With a null active network the banner sees no connection. The check below shows that
        // loading fails without sending any request under app/.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        banner.loadBanner("inline-1");
        waitFor("onLoadingFailed", () -> events.contains("failed"));
        assertTrue(server.requests("app/").isEmpty());
    }
}
