/*
 * Tests a flex banner, requested by its rhash token from the flex endpoint, in two forms: a popup
 * over the activity, and a FlexLayout that puts it over the layout's own content. Both forms must
 * report "close" to the listener when they are closed. showPopup runs the shared sequence: it
 * calls loadBanner, waits for the flex request through loaded, finishes the page with complete,
 * then calls show, so the show tracking hit comes after a completed load. The events list recorded
 * through listen builds up across the steps, so each assertion compares the whole ordered history.
 */
package agency.mobster;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import agency.mobster.abstractions.AbstractBanner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** J5 and J6: a flex banner as a popup over the activity, and as a layout over its own content. */
public class FlexBannerTest extends AdTestBase {

    private FlexBanner showPopup() throws Exception {
        FlexBanner popup = listen(new FlexBanner(activity));
        popup.loadBanner("flex-1");
        AbstractBanner banner = impl(popup);
        assertEquals("flex-1", loaded(banner, "app/ssp/flex/v3").getQueryParameter("rhash"));
        complete(banner);
        popup.show();
        assertTrue(popup.isShowing());
        assertEquals("flex-1", hit("track/show").getQueryParameter("token"));
        assertEquals(asList("loaded", "showing"), events);
        return popup;
    }

    @Test
    public void popupShowsAndItsCloseButtonDismissesIt() throws Exception {
        FlexBanner popup = showPopup();
        // The popup's child at index 1 is the close button group, and that group's child at index
        // 2 is the cross. These indices follow the view tree the banner builds, so a change to
        // that tree breaks this test.
        ViewGroup closeButton = (ViewGroup) impl(popup).getChildAt(1);
        View cross = closeButton.getChildAt(2);
        assertEquals(View.VISIBLE, cross.getVisibility());

        cross.performClick();
        assertFalse(popup.isShowing());
        assertEquals(asList("loaded", "showing", "close"), events);
    }

    @Test
    public void popupHideDismissesItAndRequestsTheCloseUrl() throws Exception {
        FlexBanner popup = showPopup();
        // Unlike the cross click, hide() is also checked for sending the close tracking request
        // with the same token.
        popup.hide();
        assertFalse(popup.isShowing());
        assertEquals("flex-1", hit("track/close").getQueryParameter("token"));
        assertEquals(asList("loaded", "showing", "close"), events);
    }

    @Test
    public void layoutShowsOverItsContentAndHides() throws Exception {
        FlexLayout layout = listen(new FlexLayout(activity));
        TextView content = new TextView(activity);
        layout.addView(content);
        activity.setContentView(layout);
        AbstractBanner banner = impl(layout);
        // Child 0 wraps the added content and child 1 is the banner, so the banner is drawn over
        // the content. Until show() is called, the banner stays GONE.
        assertSame(layout.getChildAt(0), content.getParent());
        assertSame(banner, layout.getChildAt(1));
        assertEquals(View.GONE, banner.getVisibility());

        layout.loadBanner("flex-1");
        assertEquals("flex-1", loaded(banner, "app/ssp/flex/v3").getQueryParameter("rhash"));
        complete(banner);
        layout.show();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Showing must make the banner's web view visible too, not only its container.
        assertEquals(View.VISIBLE, web(banner).getVisibility());
        assertEquals("flex-1", hit("track/show").getQueryParameter("token"));

        layout.hide();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("flex-1", hit("track/close").getQueryParameter("token"));
        assertEquals(asList("loaded", "showing", "close"), events);
    }
}
