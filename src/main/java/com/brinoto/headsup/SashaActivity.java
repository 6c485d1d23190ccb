/*
 * Shows a full-screen promotion for another app, alternating between two banner images on
 * successive launches and logging each show and install click through MainActivity's analytics
 * helper. Paid users never see it, because the activity closes straight away. The turn flag lives
 * in the shared preferences borrowed from MainActivity, so those must be initialised before this
 * activity starts.
 */
package com.brinoto.headsup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class SashaActivity extends Activity {
    private ImageView babaSashaBanner;
    private ImageView screenSashaBanner;
    private ImageView installSasha;
    private ImageView cancelSasha;

    private static SharedPreferences sPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_sasha);

        babaSashaBanner = findViewById(R.id.babaSashaBanner);
        installSasha = findViewById(R.id.installSasha);
        installSasha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.sendAnalyticsEvent("Sasha baba banner", "clicked");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the store listing for the promoted app, then closes this screen so that
                // backing out of the store does not land here again.
                intent.setData(Uri.parse("market://details?id=com.example.itsyou"));
                startActivity(intent);
                onBackPressed();
            }
        });

        cancelSasha = findViewById(R.id.cancelSasha);
        cancelSasha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        screenSashaBanner = findViewById(R.id.screenSashaBanner);
        // Must be assigned before showSashaBanner, which reads and writes the turn flag through
        // it.
        sPref = MainActivity.sPref;
        showSashaBanner();
    }

    private void showSashaBanner() {
        if (MainActivity.isPaid()) {
            onBackPressed();
            return;
        }

        // alternates between the two banners on each show
        boolean isBaba = sPref.getBoolean("SASHA_TURN_KEY", true);
        if (isBaba) {
            babaSashaBanner.setVisibility(View.VISIBLE);
            MainActivity.sendAnalyticsEvent("Sasha baba banner", "Shown");
        } else {
            screenSashaBanner.setVisibility(View.VISIBLE);
            MainActivity.sendAnalyticsEvent("Sasha Screenshot banner", "Shown");
        }

        cancelSasha.setVisibility(View.VISIBLE);
        installSasha.setVisibility(View.VISIBLE);
        // The flag defaults to true, so a fresh install shows the first banner, then the
        // screenshot one, and so on in turn. commit writes synchronously, so the next launch sees
        // the flipped value.
        sPref.edit().putBoolean("SASHA_TURN_KEY", (!isBaba)).commit();
    }
}
