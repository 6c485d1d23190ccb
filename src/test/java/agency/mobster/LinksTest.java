/*
 * Tests what happens when a shown inline banner's page asks to open or reload a link. shown builds
 * and shows a banner for a token and returns the data its page received, whose click and reload
 * fields hold the links to follow. It also clears events, so each test sees only what the link
 * causes. The link for inline-1 opens in the system browser, while the link for webview-1 opens in
 * NavigatorActivity, whose back, forward and close buttons and intent-link handling are checked
 * here. A reload link loads fresh banner data without a new show.
 */
package agency.mobster;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import agency.mobster.activities.NavigatorActivity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J7 and J8: the banner page's links open in the browser or in NavigatorActivity; reload loads new data. */
public class LinksTest extends AdTestBase {

    private InlineBanner banner;

    /** An inline banner of the token, shown; returns the data its page got. */
    private JSONObject shown(String token) throws Exception {
        banner = listen(new InlineBanner(activity));
        activity.setContentView(banner);
        JSONObject data = showInline(banner, token);
        events.clear();
        return data;
    }

    @Test
    public void aLinkOpensInTheBrowser() throws Exception {
        String link = shown("inline-1").getString("click");
        // The link goes inside the open command the page sends, encoded as one query value.
        page(banner, "open?link=" + Uri.encode(link));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getDataString());
        // Opening in the browser adds "left" after "click"; the navigator case below records only
        // "click".
        assertEquals(asList("click", "left"), events);
    }

    @Test
    public void aWebviewLinkOpensInTheNavigatorWithBackForwardAndClose() throws Exception {
        String link = shown("webview-1").getString("click");
        page(banner, "open?link=" + Uri.encode(link));
        assertEquals(asList("click"), events);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigatorActivity.class.getName(), intent.getComponent().getClassName());
        NavigatorActivity navigator = Robolectric.buildActivity(NavigatorActivity.class, intent).setup().get();
        WebView web = navigator.findViewById(R.id.web_view);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());

        // Robolectric's WebView keeps no history of its own: the pages the user went through
        String next = server.base() + "landing/next";
        // Two entries are pushed so that back moves from next to link, and forward returns to
        // next.
        shadowOf(web).pushEntryToHistory(link);
        shadowOf(web).pushEntryToHistory(next);
        navigator.findViewById(R.id.go_back).performClick();
        assertEquals(link, web.getOriginalUrl());
        navigator.findViewById(R.id.go_forward).performClick();
        assertEquals(next, web.getOriginalUrl());
        navigator.findViewById(R.id.close_webview).performClick();
        assertTrue(navigator.isFinishing());
    }

    @Test
    public void anIntentLinkNoAppOpensFallsBackToAWebAddressOnly() throws Exception {
        String link = shown("webview-1").getString("click");
        page(banner, "open?link=" + Uri.encode(link));
        NavigatorActivity navigator = Robolectric.buildActivity(NavigatorActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = navigator.findViewById(R.id.web_view);
        // An intent link whose offerapp scheme has no handler here, leaving its
        // browser_fallback_url extra as the way on.
        String intentLink = "intent://offer#Intent;scheme=offerapp;S.browser_fallback_url=";

        String fallback = server.base() + "landing/fallback";
        // The navigator's client is called directly, as a navigation in the page would call it; a
        // web fallback address gets loaded into the web view.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, intentLink + Uri.encode(fallback) + ";end");
        assertEquals(fallback, shadowOf(web).getLastLoadedUrl());
        // A file: fallback is not loaded, so the last loaded URL is still the earlier web address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, intentLink + Uri.encode("file:///sdcard/offer.html") + ";end");
        assertEquals(fallback, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void reloadLoadsNewBannerData() throws Exception {
        JSONObject first = shown("inline-1");
        page(banner, "reload?link=" + Uri.encode(first.getString("reload")));

        // The reload request goes to the address from the first data's reload field, which lies
        // under reload/inline/ followed by the token.
        loaded(banner, "reload/inline/inline-1");
        JSONObject second = complete(banner);
        assertEquals("inline-1", second.getString("token"));
        // The b field of the second answer must be larger than the first's, which tells the two
        // answers apart. "loaded" alone in events shows that a reload does not show the banner
        // again.
        assertTrue(second.getInt("b") > first.getInt("b"));
        assertEquals(asList("loaded"), events);
    }
}
