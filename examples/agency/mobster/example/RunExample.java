/*
 * Runs ExampleActivity end to end against a StubAdServer that answers the example's banner token.
 * The server's base URL goes into the mobster.baseUrl property before the activity is built,
 * because onCreate already starts the load. The test then waits for the ad request and for the
 * banner page to reach the web view. It sends the page's messages and waits for the show
 * confirmation. The property is cleared and the server stopped on every path.
 */
package agency.mobster.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import agency.mobster.stub.StubAdServer;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server (stubs/adserver) and prints
 * what happened. Robolectric's WebView runs no page, so this plays the banner page's part: its
 * mobster://ready and mobster://complete messages.
 * Run: mvn -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        StubAdServer server = new StubAdServer().offer(ExampleActivity.BANNER_TOKEN, 20, "browser");
        System.setProperty("mobster.baseUrl", server.base());
        try {
            ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            example.banner.addBannerShowingListener(() -> System.out.println("example: onBannerShowing"));
            // The cast relies on the banner keeping its WebView as its first child.
            WebView web = (WebView) example.banner.getChildAt(0);

            System.out.println("example: ad request " + server.await("app/ssp/inline/v3", 30000));
            // Polls for up to about 30 s (3000 rounds of 10 ms), idling the main looper each round
            // so the library's posted work can load the page.
            for (int i = 0; i < 3000 && shadowOf(web).getLastLoadedUrl() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("example: banner page " + shadowOf(web).getLastLoadedUrl());
            // The order matters: complete ends the loading, so ExampleActivity's listener calls
            // banner.show(), and only then should a track/show request arrive.
            for (String message : new String[]{"ready", "complete"}) {
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mobster://" + message);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("example: page sent mobster://" + message + ", the library loaded "
                        + shadowOf(web).getLastLoadedUrl());
            }
            System.out.println("example: show-confirm " + server.await("track/show", 30000));
            System.out.println("example: banner shown " + example.banner.isShown() + ", "
                    + example.banner.getWidth() + " x " + example.banner.getHeight() + " px");
            assertTrue(example.banner.isShown());
        } finally {
            // Done in finally so that a failed run does not leave later tests pointed at a stopped
            // server.
            System.clearProperty("mobster.baseUrl");
            server.stop();
        }
    }
}
