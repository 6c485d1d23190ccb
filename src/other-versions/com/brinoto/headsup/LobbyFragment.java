/*
 * Builds the lobby screen, where the player picks a word category and a round length, and runs the
 * intro overlay that comes before each game. Tapping a category panel calls createIntroDialog with
 * a numeric key. That method fills the overlay with the key's text, picture and background and
 * picks a start-button icon. It stores that icon's resource id as the button's tag, and the click
 * handler branches on the tag to open the game at once, run a rewarded video whose finish callback
 * opens it, or first offer the package checked by isSashaInstalled. The round length lives in
 * shared preferences under MINUTES_KEY. The static helpers record a time-limited grant for that
 * package in the same preferences.
 */
package com.brinoto.headsup;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;

/**
 * Holds view references found once in onCreateView, plus the overlay state that the click handlers
 * and dismissDialog share. All view fields stay null until onCreateView has run, so every method
 * that touches them needs the view to be created first.
 */
public class LobbyFragment extends Fragment {

    /**
     * One panel per category; each is wired in onCreateView to call createIntroDialog with its own
     * fixed key from 1 to 23.
     */
    private RelativeLayout panelCartoon, panelMime, panelSounds, panelAnimals,
            panelActivities, panelCelebreties, panelFood, panelCinema, panelBrand
            , panelLeisure, panelWardrobe, panelCountries, panelMusic, panelBloggers,
            panelAct, panelSwars, panelGot, panelLotr, panelComic, panelTvShows, panelMobileGames, panelVideoGames, panelWrestlers;
    private ImageView inApp;
    /**
     * Full-screen overlay behind the intro card. It is made visible in createIntroDialog and
     * hidden again only by the delayed runnable in dismissDialog.
     */
    private RelativeLayout greyOutForDialog;
    private RelativeLayout dialog;
    private ImageView ivBack;
    private TextView tvDialogHeader;
    private TextView tvDialogDescription;
    private ImageView ivStart;
    private RelativeLayout rlStart;
    private ImageView ivDialog;
    /**
     * Extra line under the description. createIntroDialog hides it first and shows it again only
     * when the start icon it picked needs an explanation.
     */
    private TextView tvSpecialCondition;

    /**
     * Set true as soon as createIntroDialog runs and set false only inside dismissDialog's delayed
     * runnable. For about 300 ms after dismissDialog is called, isDialogOpen still reports true.
     */
    private boolean isDialogShown = false;
    /**
     * Key of the category whose overlay was opened last. It stays -1 until the first category tap.
     */
    private int keyForPlay = -1;
    /**
     * Reset to null on every createIntroDialog call; the buy branch of the start button reads its
     * price, currency and request id.
     */
    private PurchaseInfo info = null;
    /**
     * Static, so one reference is shared by every instance of this fragment. The install alert's
     * two buttons close the alert through this field rather than through the DialogInterface they
     * receive.
     */
    private static AlertDialog alertDialog;
    private ImageView iv1minutes;
    private ImageView iv2minutes;
    private ImageView iv3minutes;
    private LinearLayout ll1Minutes;
    private LinearLayout ll2Minutes;
    private LinearLayout ll3Minutes;
    private LinearLayout llminutes;
    private ImageView ivTimer;
    private ImageView btn_timer;

    /**
     * Creates the fragment with no arguments bundle, so every value it needs is read later from
     * MainActivity's static members and preferences.
     */
    public static LobbyFragment newInstance() {
        LobbyFragment f = new LobbyFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the host activity to portrait as soon as the view is built; the lobby layout is
        // meant for one orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Inflates with a null root, so the layout's own root layout params are not applied
        // against the container.
        View view = inflater.inflate(R.layout.fragment_lobby, null);

        // Shows the non-paid block only while MainActivity.isPaid() is false. This is checked once
        // per view creation, unlike the ad-removal button, which processAdRemovalButton can
        // refresh later.
        view.findViewById(R.id.non_paid_view).setVisibility(MainActivity.isPaid() ? View.GONE : View.VISIBLE);

        panelCartoon = (RelativeLayout) view.findViewById(R.id.panelCartoon);
        panelMime = (RelativeLayout) view.findViewById(R.id.panelMime);
        panelSounds = (RelativeLayout) view.findViewById(R.id.panelSound);
        panelAnimals = (RelativeLayout) view.findViewById(R.id.panelAnimals);
        panelActivities = (RelativeLayout) view.findViewById(R.id.panelActivities);
        panelCelebreties = (RelativeLayout) view.findViewById(R.id.panelCelebreties);
        panelCinema = (RelativeLayout) view.findViewById(R.id.panelCinema);
        panelFood = (RelativeLayout) view.findViewById(R.id.panelFood);
        panelBrand = (RelativeLayout) view.findViewById(R.id.panelBrand);
        panelLeisure = (RelativeLayout) view.findViewById(R.id.panelLeisure);
        panelWardrobe = (RelativeLayout) view.findViewById(R.id.panelWardrobe);
        panelCountries = (RelativeLayout) view.findViewById(R.id.panelCountries);
        panelMusic = (RelativeLayout) view.findViewById(R.id.panelMusic);
        panelBloggers = (RelativeLayout) view.findViewById(R.id.panelBloggers);
        panelAct = (RelativeLayout) view.findViewById(R.id.panelAct);
        panelLotr = (RelativeLayout) view.findViewById(R.id.panelLotr);
        panelGot = (RelativeLayout) view.findViewById(R.id.panelGot);
        panelSwars = (RelativeLayout) view.findViewById(R.id.panelSwars);
        panelMobileGames = (RelativeLayout) view.findViewById(R.id.panelMobileGames);
        panelVideoGames = (RelativeLayout) view.findViewById(R.id.panelVideoGames);
        panelComic = (RelativeLayout) view.findViewById(R.id.panelComic);
        panelWrestlers = (RelativeLayout) view.findViewById(R.id.panelWrestlers);
        panelTvShows = (RelativeLayout) view.findViewById(R.id.panelTvShows);
        ScrollView panelScroll = (ScrollView) view.findViewById(R.id.scrollView);

        // Any touch on the scroll area closes the minutes menu. Returning false leaves the event
        // unconsumed, so the ScrollView still scrolls and its children still get clicks.
        panelScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideMinutesMenu();
                return false;
            }
        });


        iv1minutes = (ImageView) view.findViewById(R.id.iv1minutes);
        iv2minutes = (ImageView) view.findViewById(R.id.iv2minutes);
        iv3minutes = (ImageView) view.findViewById(R.id.iv3minutes);

        ll1Minutes = (LinearLayout ) view.findViewById(R.id.ll1Minutes);
        ll2Minutes = (LinearLayout ) view.findViewById(R.id.ll2Minutes);
        ll3Minutes = (LinearLayout ) view.findViewById(R.id.ll3Minutes);

        // Each of the three rows writes its number of minutes under MINUTES_KEY with commit(), a
        // synchronous write. The value is stored before the menu closes, so the next
        // showMinutesMenu already marks the new choice.
        ll1Minutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) MainActivity.activity).getsPref().edit().putInt("MINUTES_KEY", 1).commit();
                hideMinutesMenu();
            }
        });
        ll2Minutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) MainActivity.activity).getsPref().edit().putInt("MINUTES_KEY", 2).commit();
                hideMinutesMenu();
            }
        });
        ll3Minutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) MainActivity.activity).getsPref().edit().putInt("MINUTES_KEY", 3).commit();
                hideMinutesMenu();
            }
        });

        llminutes = (LinearLayout) view.findViewById(R.id.llminutes);
        ivTimer = (ImageView) view.findViewById(R.id.ivTimer);
        // The timer icon opens the menu; showMinutesMenu hides the icon while the menu is up, and
        // hideMinutesMenu swaps them back.
        ivTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMinutesMenu();
            }
        });

        dialog = (RelativeLayout) view.findViewById(R.id.dialog);
        greyOutForDialog = (RelativeLayout) view.findViewById(R.id.greyOutForDialog);
        ivBack = (ImageView) view.findViewById(R.id.ivBack);
        ivStart = (ImageView) view.findViewById(R.id.ivStart);
        rlStart = (RelativeLayout) view.findViewById(R.id.rlStart);
        ivDialog = (ImageView) view.findViewById(R.id.ivDialog);


        // createFromAsset loads the fonts from the APK assets folder. A missing or renamed file
        // throws at this point and the lobby view is never returned.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Uni Sans Heavy.otf");
        Typeface typeFaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        ((TextView) view.findViewById(R.id.tvMult)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvMime)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvSounds)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvSoon)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvAnimals)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvActivities)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvCelebreties)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvFood)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvCinema)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvBrands)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvLeisure)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvWardrobe)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvCountries)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvMusic)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvBloggers)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvActs)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvSwars)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvGot)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvLotr)).setTypeface(typeFace);
        ((TextView )view.findViewById(R.id.tvComic)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvTvShows)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvVideoGames)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvMobileGames)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvWrestlers)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tv1minute)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tv2minute)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tv3minute)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvDivideSponsored)).setTypeface(typeFace);
        ((TextView) view.findViewById(R.id.tvInAppLabel)).setTypeface(typeFace);

        // Puts the menu into its closed state at start-up. It has to run after llminutes and
        // ivTimer were looked up earlier in this method, or it would dereference null fields.
        hideMinutesMenu();

        tvDialogHeader = (TextView) view.findViewById(R.id.tvDialogHeader);
        tvDialogDescription = (TextView) view.findViewById(R.id.tvDialogDescription);
        tvSpecialCondition = (TextView) view.findViewById(R.id.tvSpecialCondition);
        tvDialogHeader.setTypeface(typeFace);
        tvDialogDescription.setTypeface(typeFaceRegular);
        tvSpecialCondition.setTypeface(typeFace);

        // Tells the activity the lobby is loaded before the ad-removal button is found and
        // refreshed below.
        MainActivity.onLobbyLoaded();
        inApp = (ImageView) view.findViewById(R.id.inApp);
        // Called only after inApp has been assigned on the line above, because
        // processAdRemovalButton reads that field directly.
        processAdRemovalButton();

        MainActivity.showBanner();


        // Closes the minutes menu and then starts the ad-removal purchase. Either checked
        // exception from the billing call is only logged, so a failed start leaves the user on the
        // lobby with no message.
        inApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                try {
                    MainActivity.purchaseAddRemoval();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });

        // Every panel listener follows the same pattern: close the minutes menu, then open the
        // overlay with the panel's key and its title and description strings. The key chosen here
        // is what later decides the card art, the background, whether a video is required and
        // which game MainActivity.openGame starts.
        panelAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(15, getResources().getString(R.string.what_doing), getResources().getString(R.string.what_doing_description));
            }
        });
        panelSwars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(18, getResources().getString(R.string.s_wars), getResources().getString(R.string.s_wars_description));
            }
        });
        panelGot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(16, getResources().getString(R.string.got), getResources().getString(R.string.got_description));
            }
        });
        panelLotr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(17, getResources().getString(R.string.lotr), getResources().getString(R.string.lotr_description));
            }
        });
        panelComic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(23, getResources().getString(R.string.comic), getResources().getString(R.string.comic_description));
            }
        });
        panelTvShows.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(19, getResources().getString(R.string.tv_shows), getResources().getString(R.string.tv_shows_description));
            }
        });
        panelVideoGames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(21, getResources().getString(R.string.video_games), getResources().getString(R.string.video_games_description));
            }
        });
        panelMobileGames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(20, getResources().getString(R.string.mobile_games), getResources().getString(R.string.mobile_games_description));
            }
        });
        panelWrestlers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(22, getResources().getString(R.string.wrestlers), getResources().getString(R.string.wrestling_description));
            }
        });
        panelCartoon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(1, getResources().getString(R.string.anim_heroes), getResources().getString(R.string.mult_description));
            }
        });
        panelMime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(2, getResources().getString(R.string.pantomime), getResources().getString(R.string.pantomime_description));
            }
        });
        panelActivities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(5, getResources().getString(R.string.activities), getResources().getString(R.string.activities_description));
            }
        });
        panelCelebreties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(6, getResources().getString(R.string.celebreties), getResources().getString(R.string.celebreties_description));
            }
        });
        panelSounds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(3, getResources().getString(R.string.sounds), getResources().getString(R.string.sounds_description));
            }
        });
        panelAnimals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(4, getResources().getString(R.string.animals), getResources().getString(R.string.animals_description));
            }
        });
        panelBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(7, getResources().getString(R.string.brands), getResources().getString(R.string.brands_description));
            }
        });
        panelWardrobe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(8, getResources().getString(R.string.wardrobe), getResources().getString(R.string.wardrobe_description));
            }
        });
        panelCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(9, getResources().getString(R.string.countries), getResources().getString(R.string.countries_description));
            }
        });
        panelFood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(10, getResources().getString(R.string.food), getResources().getString(R.string.food_description));
            }
        });
        panelLeisure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(11, getResources().getString(R.string.leisure), getResources().getString(R.string.leisure_description));
            }
        });
        panelCinema.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(12, getResources().getString(R.string.cinema), getResources().getString(R.string.cinema_description));
            }
        });
        panelMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(13, getResources().getString(R.string.music), getResources().getString(R.string.music_description));
            }
        });
        panelBloggers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMinutesMenu();
                createIntroDialog(14, getResources().getString(R.string.videoblogger), getResources().getString(R.string.videoblogger_description));
            }
        });

        // Returning the view ends setup; every listener above captures fields of this fragment
        // instance.
        return view;
    }

    /**
     * Returns whether the partner package is present and its grant has not run out. The grant is
     * stored in preferences as a flag plus an expiry time. The first time the package is found,
     * the flag is set, the expiry is written and two analytics events are sent. On later calls, a
     * passed expiry clears the flag, sends an "expired" event and returns false; otherwise a "used
     * to play" event is sent and true is returned. A missing package makes getApplicationInfo
     * throw NameNotFoundException, which gives false without touching preferences.
     */
    public static boolean isSashaInstalled() {
        try {
            MainActivity.activity.getPackageManager().getApplicationInfo("com.brinoto.itsyou", 0);
            if (!MainActivity.sPref.getBoolean("isSashainstalled", false)) {
                MainActivity.sPref.edit().putBoolean("isSashainstalled", true).commit();
                // the partner app unlocks sponsored categories for one week
                MainActivity.sPref.edit().putLong("sashaExpired", System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7)).commit();
                MainActivity.sendAnalyticsEvent("Sasha install", "installed unique");
                MainActivity.sendAnalyticsEvent("Sasha install", "used to play");
            } else {
                if (MainActivity.sPref.getBoolean("isSashainstalled", false)) {
                    // A missing sashaExpired value defaults to 0, so any current time compares as
                    // past it.
                    if(System.currentTimeMillis() > MainActivity.sPref.getLong("sashaExpired", 0)) {
                        MainActivity.sendAnalyticsEvent("Sasha install", "expired");
                        MainActivity.sPref.edit().putBoolean("isSashainstalled", false).commit();
                        return false;
                    }
                }
                MainActivity.sendAnalyticsEvent("Sasha install", "used to play");
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Decides whether to offer installing the partner package before a rewarded video. Returns
     * false when a recorded grant has expired, when the app is paid, or when the device locale's
     * country code does not contain "ru" after lower-casing. Otherwise it returns true only if no
     * grant flag is stored and the package lookup throws NameNotFoundException. Example: unpaid
     * app, country "RU" (lower-cased to "ru"), no flag, package absent gives true, so the start
     * button shows the install alert instead of a video.
     */
    public static boolean isSashaNeedToInstall() {
        if (MainActivity.sPref.getBoolean("isSashainstalled", false)) {
            if(System.currentTimeMillis() > MainActivity.sPref.getLong("sashaExpired", 0)) {
                return false;
            }
        }
        if (MainActivity.isPaid()) return false;
        // getCountry() gives the locale's region code, which can be empty; an empty string does
        // not contain "ru", so that case returns false.
        String lang = MainActivity.activity.getResources().getConfiguration().locale.getCountry();
        if (!lang.toLowerCase().contains("ru")) return false;

        if (!MainActivity.sPref.getBoolean("isSashainstalled", false)) {
            try {
                MainActivity.activity.getPackageManager().getApplicationInfo("com.brinoto.itsyou", 0);
            } catch (PackageManager.NameNotFoundException e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the intro overlay for one category and rewires its two buttons for that category. The
     * steps are: record the key, show the grey layer with its entry animations, set header,
     * description, card image and background, then choose the start icon. The chosen drawable id
     * is used both as the icon and as rlStart's tag, so the icon and the action the click runs
     * cannot disagree. The listeners are replaced on every call, so they always capture the latest
     * key.
     */
    public void createIntroDialog(final int key, String categoryName, String tvCategoryDescription) {
        keyForPlay = key;
        isDialogShown = true;
        greyOutForDialog.setVisibility(View.VISIBLE);
        // Hidden first on every call, so a note left from a previous category does not carry over
        // when the new key needs none.
        tvSpecialCondition.setVisibility(View.GONE);

        Animation animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_in);
        Animation animationGreyIn = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_grey_in);
        greyOutForDialog.startAnimation(animationGreyIn);
        dialog.startAnimation(animationIn);
        String dialogHeader = categoryName;
        tvDialogHeader.setText(dialogHeader);
        tvDialogDescription.setText(tvCategoryDescription);

        ivDialog.setImageDrawable(getImageForDialog(key));
        dialog.setBackgroundDrawable(getBackgroundForDialog(key));

        info = null;
        // Default start icon; unless a case below changes it, tapping start opens the game
        // directly.
        int res = R.drawable.ic_btn_start;

        // sponsored categories need a rewarded video unless paid or the partner app is installed
        switch (key) {
            case 7:
            case 12:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                // Paid status is checked first. isSashaInstalled is only called for unpaid users
                // and keys in this list, and calling it can send analytics events and change the
                // stored grant.
                if (!MainActivity.isPaid() && !isSashaInstalled())
                    res = R.drawable.ic_btn_video;
                break;
        }
        // The special-condition text is driven by the chosen icon id rather than by the key, so a
        // new gated key only needs adding to the switch above.
        if (res == R.drawable.ic_btn_video) {
            tvSpecialCondition.setVisibility(View.VISIBLE);
            tvSpecialCondition.setText(getActivity().getResources().getString(R.string.special_sponsored_video));
        }
        if (res == R.drawable.ic_btn_buy) {
            tvSpecialCondition.setVisibility(View.VISIBLE);
            tvSpecialCondition.setText(getActivity().getResources().getString(R.string.special_pay_to_play) + " " + info.getPrice() + " " + info.getCurrency());
        }
        ivStart.setImageDrawable(getActivity().getResources().getDrawable(res));
        // Stores the icon's resource id as an Integer tag. The start listener reads it back to
        // pick its branch.
        rlStart.setTag(res);

        rlStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = 0;
                try {
                    // Unboxes the tag to an int. A null or non-Integer tag throws, the catch
                    // leaves i at 0, and 0 falls to the default branch, which opens the game.
                    i = (int) v.getTag();
                } catch (Exception e) {
                }
                switch (i) {
                    // Purchase path: close the overlay first, then ask MainActivity to buy the
                    // item mapped from the request id. Any exception from the lookup or the
                    // purchase start shows a short "purchase failed" toast.
                    case R.drawable.ic_btn_buy:
                        dismissDialog();
                        try {
                            MainActivity.purchaseInApp(PurchaseInfo.getSkuByReqId(info.getRequest_id()));
                            MainActivity.sendAnalyticsEvent("Buy category", "Proceeded to buy " + info.getRequest_id());
                        } catch (Exception ex) {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.drawable.ic_btn_video:
                        // Video path: if the partner package should be offered, the alert lets the
                        // user install or fall back to the video; otherwise the rewarded video
                        // starts at once. The game opens only from the video's finish callback.
                        if (isSashaNeedToInstall()) {
                            showInstallAlert(key);
                        } else {
                            showVideoAds(key);
                        }
                        break;
                    default:
                        // Start icon without a gate: the game opens directly with the key captured
                        // when the overlay was built.
                        MainActivity.openGame(key);
                }
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads a tag the same way as the start button, falling back to 0 when no tag is
                // present. Only the video and buy icon ids trigger their cancel events, and every
                // path ends by closing the overlay.
                int i = 0;
                try {
                    i = (int) v.getTag();
                } catch (Exception e) {
                }
                if (i == R.drawable.ic_btn_video) {
                    MainActivity.sendAnalyticsEvent("Sponsored video.", "Canceled");
                }
                if (i == R.drawable.ic_btn_buy) {
                    MainActivity.sendAnalyticsEvent("Buy category", "Canceled");
                }
                dismissDialog();
            }
        });
    }

    /**
     * Shows an Appodeal rewarded video for the category and opens the game only when the video
     * reports it finished. If no rewarded video is loaded yet, it shows a short "not ready" toast
     * and leaves the overlay open so the user can try again. The callback object is registered
     * right after show() is called and replaces any earlier one, so only the latest key is opened.
     */
    public void showVideoAds(final int key) {
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            MainActivity.sendAnalyticsEvent("Sponsored video.", "Started");
            Appodeal.show(getActivity(), Appodeal.REWARDED_VIDEO);
            Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
                @Override
                public void onRewardedVideoLoaded(boolean b) {
                }

                @Override
                public void onRewardedVideoFailedToLoad() {
                    // A load failure shows a long toast and closes the overlay; the user goes back
                    // to the lobby without a game.
                    Toast.makeText(getActivity(),   getActivity().getResources().getString(R.string.sponsored_video_failed_to_load), Toast.LENGTH_LONG).show();
                    dismissDialog();
                }

                @Override
                public void onRewardedVideoShown() {
                }

                @Override
                public void onRewardedVideoClosed(boolean b) {

                }

                @Override
                public void onRewardedVideoFinished(double v, String s) {
                    // Uses the key captured when showVideoAds was called, not keyForPlay, so a
                    // later tap cannot change which game this reward opens.
                    MainActivity.openGame(key);
                }

                @Override
                public void onRewardedVideoExpired() {

                }
            });
        }
        else {
            Toast.makeText(getContext(), getResources().getString(R.string.video_ads_not_ready), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a native alert that offers installing the partner package, with a video as the other
     * choice. It inflates a custom layout and fills three text views from HTML string resources
     * through Html.fromHtml, so markup in those strings renders as styled text. The new dialog is
     * stored in the static alertDialog field before it is shown, because both buttons close it
     * through that field.
     */
    public void showInstallAlert(final int key) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.activity);
        LayoutInflater inflater = MainActivity.activity.getLayoutInflater();
        View myView = inflater.inflate(R.layout.sasha_install, null);
        TextView tvAdvert = (TextView) myView.findViewById(R.id.tvAdvert);
        tvAdvert.setText(Html.fromHtml(MainActivity.activity.getResources().getString(R.string.install_sasha)));
        TextView tvAdvert2 = (TextView) myView.findViewById(R.id.tvAdvert2);
        tvAdvert2.setText(Html.fromHtml(MainActivity.activity.getResources().getString(R.string.install_sasha_2)));
        TextView tvAdvert3 = (TextView) myView.findViewById(R.id.tvAdvert3);
        tvAdvert3.setText(Html.fromHtml(MainActivity.activity.getResources().getString(R.string.install_sasha_3)));
        builder.setView(myView);
        // Positive button: log the choice and open the store page for the package through an
        // ACTION_VIEW intent with a market URI. Then close both the intro overlay and this alert.
        // No game is started on this path.
        builder.setPositiveButton("Установить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.sendAnalyticsEvent("Sasha install", "opened google play");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.brinoto.itsyou"));
                MainActivity.activity.startActivity(intent);
                dismissDialog();
                alertDialog.dismiss();
            }
        });
        // Negative button: log the refusal and fall back to the rewarded video for the same key.
        // The intro overlay stays open, so a failed video load can still close it through its own
        // callback.
        builder.setNegativeButton("Смотреть видео", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.sendAnalyticsEvent("Sasha install", "declined");
                showVideoAds(key);
                alertDialog.dismiss();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Closes the intro overlay after a 300 ms delay. The Handler is created on the calling thread,
     * so this must be called from a thread with a Looper, such as the UI thread used by every
     * caller shown here. Once the delay passes, the runnable plays the exit animations, clears
     * isDialogShown and hides the grey layer. getActivity() is read only when the runnable runs.
     */
    public void dismissDialog() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_out);
                Animation animationGreyOut = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_grey_out);
                greyOutForDialog.startAnimation(animationGreyOut);
                dialog.startAnimation(animationOut);
                isDialogShown = false;
                greyOutForDialog.setVisibility(View.GONE);
            }
        }, 300);

    }

    /**
     * Reports the flag kept by createIntroDialog and dismissDialog, so other code can tell whether
     * the overlay is considered open, for example before a back press.
     */
    public boolean isDialogOpen() {
        return isDialogShown;
    }

    /**
     * Maps a category key to the overlay background. Several keys share one drawable; for example,
     * keys 4, 11, 12, 17 and 19 all use the animals background. Any key with no case, such as -1
     * or 24, keeps the mime background loaded before the switch.
     */
    private Drawable getBackgroundForDialog(int key) {
        Drawable res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_mime);
        switch (key) {
            case 1:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_mult);
                break;
            case 2:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_mime);
                break;
            case 3:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_sounds);
                break;
            case 4:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_animals);
                break;
            case 5:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_activities);
                break;
            case 6:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_celebrities);
                break;
            case 10:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_mime);
                break;
            case 12:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_animals);
                break;
            case 7:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_celebrities);
                break;
            case 11:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_animals);
                break;
            case 8:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_mult);
                break;
            case 9:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_mime);
                break;
            case 13:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_activities);
                break;
            case 14:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_sounds);
                break;
            case 15:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_mime);
                break;
            case 16:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_got);
                break;
            case 17:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_animals);
                break;
            case 18:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_sw);
                break;
            case 20:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_celebrities);
                break;
            case 21:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_mult);
                break;
            case 19:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_animals);
                break;
            case 22:
                res = getActivity().getResources().getDrawable(R.drawable.bg_dialog_celebrities);
                break;
            case 23:
                res =getActivity().getResources().getDrawable(R.drawable.bg_dialog_activities);
                break;

        }
        return res;
    }

    /**
     * Maps a category key to the card picture in the overlay. Unlike the background, most keys
     * have their own drawable. A key with no case keeps the mime card loaded before the switch.
     */
    private Drawable getImageForDialog(int key) {
        Drawable res = getActivity().getResources().getDrawable(R.drawable.image_card_mime);
        switch (key) {
            case 1:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_mult);
                break;
            case 2:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_mime);
                break;
            case 3:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_sounds);
                break;
            case 4:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_animals);
                break;
            case 5:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_activities);
                break;
            case 6:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_celebrities);
                break;
            case 15:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_act);
                break;
            case 16:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_got);
                break;
            case 17:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_lotr);
                break;
            case 18:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_sw);
                break;
            case 10:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_food);
                break;
            case 12:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_movies);
                break;
            case 7:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_brands);
                break;
            case 11:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_leisure);
                break;
            case 8:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_clothing);
                break;
            case 9:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_countries);
                break;
            case 13:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_music);
                break;
            case 14:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_youtubers);
                break;
            case 19:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_tv_shows);
                break;
            case 20:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_mobile_games);
                break;
            case 21:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_video_games);
                break;
            case 22:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_wrestlers);
                break;
            case 23:
                res = getActivity().getResources().getDrawable(R.drawable.image_card_comic);
                break;
        }
        return res;
    }

    /**
     * Returns the last key given to createIntroDialog, or -1 if no category has been opened since
     * this fragment was created.
     */
    public int getKeyForPlay() {
        return keyForPlay;
    }

    /**
     * Shows the ad-removal button only for unpaid users. It is public so the activity can call it
     * again after a purchase changes isPaid(); it needs onCreateView to have assigned inApp.
     */
    public void processAdRemovalButton() {
        inApp.setVisibility(MainActivity.isPaid() ? View.GONE : View.VISIBLE);
    }

    /**
     * Closes the minutes menu and brings back the timer icon. It is called before almost every
     * other tap action, so the menu never stays open behind the overlay.
     */
    private void hideMinutesMenu() {
        llminutes.setVisibility(View.GONE);
        ivTimer.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the minutes menu and marks the stored choice. The stored value defaults to 1 when
     * nothing was saved. All three icons are reset to unchecked first, then the one matching the
     * stored value is checked. Example: a stored 2 leaves rows 1 and 3 unchecked and checks row 2.
     * A value outside 1 to 3 matches no case and leaves all three unchecked.
     */
    private void showMinutesMenu() {
        llminutes.setVisibility(View.VISIBLE);
        ivTimer.setVisibility(View.GONE);
        int checkedNumber = ((MainActivity) MainActivity.activity).getsPref().getInt("MINUTES_KEY", 1);
        iv1minutes.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp));
        iv2minutes.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp));
        iv3minutes.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp));
        switch (checkedNumber) {
            case 1:
                iv1minutes.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_radio_button_checked_white_24dp));
                break;
            case 2:
                iv2minutes.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_radio_button_checked_white_24dp));
                break;
            case 3:
                iv3minutes.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_radio_button_checked_white_24dp));
                break;
        }
    }
}
