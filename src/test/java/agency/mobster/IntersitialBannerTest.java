/*
 * Tests the interstitial banner, which is loaded by token through the flex endpoint and shown by
 * starting IntersitialActivity. loadAndShow runs before every test: it loads and completes the
 * page, calls show, and builds the started activity from the captured intent. It then checks that
 * the banner view is the first child of that activity's content. Each test therefore begins with
 * the banner on screen and with "loaded" and "showing" already in events. The tests cover closing
 * from the page, leaving through a link and coming back, a context that cannot start activities,
 * and the back button.
 */
package agency.mobster;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import agency.mobster.abstractions.AbstractBanner;
import agency.mobster.activities.IntersitialActivity;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J4: an interstitial loaded by token, shown in IntersitialActivity, closed by its page. */
public class IntersitialBannerTest extends AdTestBase {

    private AbstractBanner banner;
    private ActivityController<IntersitialActivity> controller;
    private IntersitialActivity shown;

    @Before
    public void loadAndShow() throws Exception {
        IntersitialBanner interstitial = listen(new IntersitialBanner(activity));
        interstitial.loadBanner("full-1");
        banner = impl(interstitial);
        assertEquals("full-1", loaded(banner, "app/ssp/flex/v3").getQueryParameter("rhash"));
        complete(banner);

        interstitial.show();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntersitialActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start request and does not run the activity, so the
        // activity is built here from that intent and taken through setup.
        controller = Robolectric.buildActivity(IntersitialActivity.class, intent).setup();
        shown = controller.get();
        assertSame(banner, ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("full-1", hit("track/show").getQueryParameter("token"));
        assertEquals(asList("loaded", "showing"), events);
    }

    @Test
    public void closeFinishesTheActivityAndRequestsTheCloseUrl() throws Exception {
        page(banner, "close");
        assertTrue(shown.isFinishing());
        assertEquals("full-1", hit("track/close").getQueryParameter("token"));
        assertEquals(asList("loaded", "showing", "close"), events);
        assertEquals("about:blank", lastUrl(banner));
    }

    @Test
    public void openCloseOpensTheLinkAndClosesWithTheCloseUrlWhenTheUserComesBack() throws Exception {
        // open_close carries the link, encoded as a single query value: the page asks to open the
        // link and then close.
        page(banner, "open_close?link=" + Uri.encode(server.base() + "landing/full-1"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Pausing, stopping and restarting play the part of the user leaving for the browser and
        // returning. The close happens only on this return, after "left" has been recorded.
        controller.pause().stop().restart();
        assertTrue(shown.isFinishing());
        assertEquals("full-1", hit("track/close").getQueryParameter("token"));
        assertEquals(asList("loaded", "showing", "click", "left", "close"), events);
    }

    @Test
    public void withAContextThatCannotStartItItIsNotShown() throws Exception {
        // With the application in place of an activity, show() leaves the interstitial unshown
        // while it stays loaded.
        IntersitialBanner interstitial = listen(new IntersitialBanner(RuntimeEnvironment.getApplication()));
        interstitial.loadBanner("full-1");
        AbstractBanner second = impl(interstitial);
        loaded(second, "app/ssp/flex/v3");
        complete(second);
        interstitial.show();
        assertFalse(interstitial.isShown());
        assertTrue(interstitial.isLoaded());
    }

    @Test
    public void backDoesNotCloseIt() {
        // Back leaves the activity running; in this class only the page's close is shown to finish
        // it.
        shown.onBackPressed();
        assertFalse(shown.isFinishing());
    }
}
