package agency.mobster.example;

import agency.mobster.InlineBanner;
import agency.mobster.Mobster;
import agency.mobster.listeners.BannerLoadingListener;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An app's screen with one inline banner under its content, calling the ad library as an app does:
 * init with the app id, load the banner by its token, and show it once loading succeeds.
 */
public class ExampleActivity extends Activity {

    public static final String APP_ID = "example-app";
    public static final String BANNER_TOKEN = "example-inline";

    public InlineBanner banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mobster.init(this, APP_ID);

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        TextView content = new TextView(this);
        content.setText("The app's own content");
        screen.addView(content);
        banner = new InlineBanner(this);
        screen.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(screen);

        banner.addBannerLoadingListener(new BannerLoadingListener() {
            @Override
            public void onLoadingSuccesful() {
                banner.show();
            }

            @Override
            public void onLoadingFailed() {
                Log.d("Example", "no banner this time");
            }
        });
        banner.loadBanner(BANNER_TOKEN);
    }
}
