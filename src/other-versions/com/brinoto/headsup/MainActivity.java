/*
 * The activity holds one fragment container and swaps the lobby, game and results screens through
 * static methods that other classes call. It also runs ads, in-app billing and a promotional
 * banner, keeping their state in static fields and SharedPreferences. onCreate fills the statics
 * that every later static call depends on, loads saved purchase state, binds to the billing
 * service on a background task and starts the ad SDKs. Once billing connects, refreshPurchases
 * stores prices and marks owned items. Purchases started in purchaseInApp come back through
 * onActivityResult, which flags the item and saves the map as JSON. A "paid" preference flag gates
 * most ad calls.
 */
package com.brinoto.headsup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.appodeal.ads.Appodeal;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.apperate.ads.InterstitialAd;
import ru.apperate.ads.delegate.InterstitialAdListener;

import uk.me.lewisdeane.ldialogs.BaseDialog;
import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Implements the permission-result callback so that the request made in checkPermissions is
 * answered in onRequestPermissionsResult.
 */
public class MainActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback{
    /**
     * Set in onCreate and used as the Context by every static method here. It is null until
     * onCreate runs, so any static call made before that throws.
     */
    public static Activity activity;
    /**
     * Private preferences holding the paid, voted and watched flags, the banner counters, the
     * remove-ads price and the purchase map as JSON.
     */
    public static SharedPreferences sPref;
    private static FragmentManager fragmentManager;
    public static final boolean FULL_SCREEN = true;
    /**
     * The fragment placed by the latest openFragment call. onBackPressed, savePaidState and the
     * Unity listener decide what to do from its runtime type.
     */
    private static Fragment fragment;
    /**
     * Added on top of the container by openTitle and removed by closeTitle, so the lobby placed
     * first shows through once it is gone.
     */
    private static Fragment titleFragment;

    /**
     * Keyed by the request codes 101, 102 and 103 that purchaseInApp also uses. loadPurchases
     * replaces the whole map object, so callers of getPurchases should not cache the old
     * reference.
     */
    private static HashMap<Integer, PurchaseInfo> purchases = new HashMap<>();
    private static String PACKAGE_NAME;
    /**
     * Null until onServiceConnected and set back to null on disconnect; refreshPurchases and
     * purchaseInApp call it without checking.
     */
    private static IInAppBillingService billingService;
    private static ServiceConnection billingConn;
    /**
     * Static and shared, and overwritten as a whole by showAdvert.
     */
    public static ArrayList<Answer> answers = new ArrayList<>();
    /**
     * The promo image and its close and install buttons are always shown or hidden together by the
     * two snowy-banner helpers.
     */
    private static ImageView snowyBanner;
    private static ImageView cancelSnowy;
    private static ImageView installSnowy;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to
     * checkPermissions.
     */
    public static final int PERMISSIONS_REQUEST = 1;
    public static final int CAMERA_ID = 1;
    static InterstitialAd interstitialAd;
    /**
     * Set to true by the interstitial's load callback.
     */
    private static boolean isApperateReady;
    private UnityAdsListener unityAdsListener;

    /**
     * Sets up window flags, statics, ads and billing, then shows the lobby with the title fragment
     * on top.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // requestWindowFeature has to come before setContentView; the platform throws if a window
        // feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        sPref = this.getSharedPreferences("com.example.headsUp.Pref", MODE_PRIVATE);
        // These statics are assigned before anything below runs, because loadPurchases, the
        // listeners and the fragment helpers read them.
        activity = this;
        PACKAGE_NAME = getPackageName();
        fragmentManager = getSupportFragmentManager();
        unityAdsListener = new UnityAdsListener();

        //APPERATE
        interstitialAd = new InterstitialAd(this);
        // The listener sends each interstitial event to analytics; on error it falls back to an
        // Appodeal ad with the same type code that showFullScreenBanner uses.
        interstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(InterstitialAd interstitialAd) {
                isApperateReady = true;
            }

            @Override
            public void onInterstitialShowed() {
                sendAnalyticsEvent("Apperate", "shown");
                // Saves today's date as eight digits (year, month, day) from
                // getCurrentStringedDate; commit writes it synchronously.
                sPref.edit().putString("LAST_APPERATE_SHOWN_DATE_KEY", getCurrentStringedDate()).commit();
            }

            @Override
            public void onInterstitialClicked() {
                sendAnalyticsEvent("Apperate", "clicked");
            }

            @Override
            public void onInterstitialClosed() {
                sendAnalyticsEvent("Apperate", "closed");
            }

            @Override
            public void onInterstitialError(Error error) {
                sendAnalyticsEvent("Apperate", "error");
                Appodeal.show(activity, 3);
            }
        });
        interstitialAd.load();

        // Loading first means the map already has entries for 101 to 103 when the billing callback
        // marks owned items, even if the SKU-details query fails.
        loadPurchases();
        Appodeal.disableNetwork(this, "cheetah");
        // bindService returns at once and the connection callbacks arrive later, so purchase state
        // can still be the saved copy right after onCreate.
        new ConnectToBillingAsync().execute();
        initAds();
        // Only writes signature digests to the log; nothing in the activity reads the result.
        logkey();
        snowyBanner = (ImageView) findViewById(R.id.snowyBanner);
        cancelSnowy = (ImageView) findViewById(R.id.cancelSnowy);
        installSnowy = (ImageView) findViewById(R.id.installSnowy);
        // Starts hidden; only showSnowyBanner, reached through showFullScreenBanner, makes it
        // visible.
        hideSnowyBanner();
        // The lobby is replaced into the container before the title is added. A replace after the
        // add would remove the title fragment.
        openLobbyFragment();
        openTitle();
        cancelSnowy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSnowyBanner();
                sendAnalyticsEvent("SNOW BANNER", "cancelled");
            }
        });
        installSnowy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAnalyticsEvent("FunnyFaces", "clicked");
                // Recording agreement stops both showFullScreenBanner and onLobbyLoaded from
                // running the banner logic again.
                sPref.edit().putBoolean("IT_S_YOU_AGREED_KEY", true).commit();
                Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                marketLaunch.setData(Uri.parse("market://details?id=com.example.itsyou"));
                startActivity(marketLaunch);
                hideSnowyBanner();
            }
        });
    }

    /**
     * Called from closeTitle. On API 23 and up, if any of the six permissions is not granted, it
     * shows a dialog that cannot be dismissed, and its OK button requests all six at once. Below
     * API 23 it does nothing.
     */
    public void checkPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (   ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
                    != PackageManager.PERMISSION_GRANTED){

                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(activity);
                CustomDialog.Builder builder = new CustomDialog.Builder(this, getResources().getString(R.string.warning_permissions), "OK");
                builder.positiveColor( getApplicationContext().getResources().getColor(R.color.red) );
                builder.rightToLeft(false);
                builder.setDismissable(false);
                builder.titleAlignment(BaseDialog.Alignment.CENTER);
                builder.titleColor(activity.getResources().getColor(R.color.red));
                final CustomDialog customDialog = builder.build();
                final View viewGroup = layoutInflaterAndroid.inflate(R.layout.prompts_vote, null);
                TextView tvvo = (TextView) viewGroup.findViewById(R.id.tvvo);
                tvvo.setText(getResources().getString(R.string.warning_permissions_descript));
                customDialog.setCustomView(viewGroup);
                customDialog.show();
                // Together with setDismissable(false), this leaves the OK button as the only way
                // to close the dialog.
                customDialog.setCancelable(false);
                customDialog.setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick() {
                        // The answer arrives asynchronously in onRequestPermissionsResult with
                        // PERMISSIONS_REQUEST as the code.
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.CAMERA,
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.INTERNET,
                                        Manifest.permission.ACCESS_NETWORK_STATE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST);
                        customDialog.dialogDismiss();
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
            }
        }
    }

    /**
     * Makes a new lobby instance on each call, so lobby state does not carry over from before a
     * game.
     */
    public static void openLobbyFragment(){
        fragment = LobbyFragment.newInstance();
        openFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                for(int i = 0; i < grantResults.length; i++){
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        Toast.makeText(this, getResources().getString(R.string.grants_not_received_exit), Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * replace removes every fragment in the container, including the title fragment if it is still
     * there. commitAllowingStateLoss lets this run from callbacks that fire after the state has
     * been saved, where a plain commit would throw.
     */
    private static void openFragment(){
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Uses add rather than replace so the lobby placed by openLobbyFragment stays underneath.
     */
    private static void openTitle(){
        titleFragment = TitleFragment.newInstance();
        fragmentManager.beginTransaction()
                .add(R.id.container, titleFragment)
                .commitAllowingStateLoss();
    }

    /**
     * The permission check waits until the title is removed, so the dialog shows over the lobby.
     */
    public static void closeTitle(){
        fragmentManager.beginTransaction().remove(titleFragment).commitAllowingStateLoss();
        ((MainActivity) activity).checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so Appodeal.onResume and UnityAds.initialize are called again each
        // time the activity comes back, for unpaid users only.
        if (!isPaid()){
            Appodeal.onResume(this, 4);
            Appodeal.setLogLevel(com.appodeal.ads.utils.Log.LogLevel.debug);
            UnityAds.initialize(activity, activity.getResources().getString(R.string.unity_key), unityAdsListener);
        }
    }

    /**
     * Clears the static list first so it ends up holding exactly the given answers.
     */
    public void showAdvert(ArrayList<Answer> answers){
        this.answers.clear();
        this.answers.addAll(answers);
    }

    /**
     * Formats the current local date as yyyyMMdd, used for the last-shown interstitial record.
     */
    private static String getCurrentStringedDate() {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Shows the in-app promo only when the user has not agreed and the pass counter is exactly 1.
     * Since onLobbyLoaded cycles the counter through 1, 2, 3, the promo takes the place of the
     * Appodeal ad on lobby loads 1, 4, 7 and so on.
     */
    public static void showFullScreenBanner(){
        if(isPaid()) return;
        if(!sPref.getBoolean("IT_S_YOU_AGREED_KEY", false) && sPref.getInt("ITS_YOU_PASSED_KEY", 0) == 1){
            showSnowyBanner();
        }else {
            Appodeal.show(activity, 3);
        }
    }

    /**
     * Like hideBanner and showFullScreenBanner, this does nothing once the paid flag is set.
     */
    public static void showBanner(){
        if(isPaid()) return;
        Appodeal.show(activity, 16);
    }

    public static void hideBanner(){
        if(isPaid()) return;
        Appodeal.hide(activity, 4);
    }

    public static Fragment getFragment(){
        return fragment;
    }

    /**
     * Replaces the current screen with a results fragment built from the given answers.
     */
    public static void openGameResults(ArrayList<Answer> answers){
        fragment = GameResultsFragment.newInstance(answers);
        openFragment();
    }

    /**
     * The key picks the game; the Unity finish callback passes the lobby's chosen key here.
     */
    public static void openGame(int key){
        fragment = BaseGameFragment.newInstance(key);
        openFragment();
    }

    /**
     * Dispatches on the current fragment. A lobby dialog is only dismissed. A game is told, the
     * back stack is cleared and a new lobby opens. Results handle back themselves. In any other
     * case the press counts as an app exit and may trigger the rating prompt.
     */
    @Override
    public void onBackPressed() {
        if(fragment instanceof LobbyFragment && ((LobbyFragment) fragment).isDialogOpen()){
            ((LobbyFragment) fragment).dismissDialog();
        }else if(fragment instanceof  BaseGameFragment){
            ((BaseGameFragment) fragment).onBackPressed();
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            openLobbyFragment();
        }else if(fragment instanceof GameResultsFragment){
            ((GameResultsFragment) fragment).onBackPressed();
        }else {
            // The log prints watched + 1 because the increment below happens after it.
            int watched = sPref.getInt("watched", 0);
            Log.d("MyLog", "watched=" + (watched + 1));
            SharedPreferences.Editor editor = sPref.edit();
            editor.putInt("watched", ++watched);
            editor.commit();
            // With three or more counted exits and no vote, the activity stays open for the rating
            // dialog below; otherwise the fragment is removed and the activity finishes at once.
            if (watched >= 3 && !sPref.getBoolean("voted", false)) {
            } else {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                finish();
            }
            // Example: the third exit raises watched from 2 to 3, so the dialog appears. "Later"
            // resets the counter to 0, so the prompt comes back after three more exits.
            if (watched >= 3 && !sPref.getBoolean("voted", false)) {
                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(activity);
                CustomDialog.Builder builder = new CustomDialog.Builder(this, getResources().getString(R.string.evaluate_app), getResources().getString(R.string.evaluate_confirm));
                builder.negativeText(getResources().getString(R.string.evaluate_later));
                builder.positiveColor( getApplicationContext().getResources().getColor(R.color.red) );
                builder.negativeColor( getApplicationContext().getResources().getColor(R.color.red) );
                builder.rightToLeft(false);
                builder.titleAlignment(BaseDialog.Alignment.CENTER);
                // Not dismissable, so the user has to pick one of the two buttons, and both of
                // them finish the activity.
                builder.setDismissable(false);
                builder.titleColor(activity.getResources().getColor(R.color.red));
                final CustomDialog customDialog = builder.build();
                View viewGroup = layoutInflaterAndroid.inflate(R.layout.prompts_vote, null);
                customDialog.setCustomView(viewGroup);
                customDialog.show();
                customDialog.setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick() {

                        // Setting voted stops the prompt for good before the store page opens.
                        SharedPreferences.Editor editor = sPref.edit();
                        editor.putBoolean("voted", true);
                        editor.commit();
                        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                        marketLaunch.setData(Uri.parse("market://details?id=com.example.headsup"));
                        startActivity(marketLaunch);
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        finish();
                    }

                    @Override
                    public void onCancelClick() {
                        // Resetting to 0 restarts the three-exit countdown.
                        SharedPreferences.Editor editor = sPref.edit();
                        editor.putInt("watched", 0);
                        editor.commit();
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Computes a digest of each signing certificate of the named package with the "SHA" algorithm,
     * encodes it in Base64 and logs it. If that package is not installed, NameNotFoundException is
     * caught and logged.
     */
    private void logkey(){
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(
                    "com.example.cityhunter",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures)
            {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64 flag 0 is DEFAULT, which ends the encoded text with a line break.
                String something = new String(Base64.encode(md.digest(), 0));
                Log.e("MyLog", something);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    // Пытаемся соединиться со службой Google Play In-app Billing
    public static void connectToBillingService() {
        // Once connected, the binder becomes the billing interface and the purchase state is
        // refreshed at once.
        billingConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface wraps the raw IBinder so the AIDL methods can be called on it.
                billingService = IInAppBillingService.Stub.asInterface(service);
                try {
                    refreshPurchases();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The explicit setPackage is needed because the platform rejects binding to a service with
        // an implicit intent from API 21 on.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, billingConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs in two phases. First it asks for details of four SKUs and stores their prices: the
     * remove-ads price goes to preferences, the others go into fresh map entries keyed 101 to 103.
     * Then it reads the owned list, sets the paid flag for remove-ads and marks the owned category
     * entries. API version 3 is used, and a RESPONSE_CODE of 0 counts as success.
     */
    private static void refreshPurchases() throws JSONException {
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add("com.example.headsup.remove_ads");
        skuList.add("com.example.headsup.got");
        skuList.add("com.example.headsup.swars");
        skuList.add("com.example.headsup.lotr");

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            Bundle skuDetails = billingService.getSkuDetails(3, PACKAGE_NAME, "inapp", querySkus);
            int res = skuDetails.getInt("RESPONSE_CODE");
            if (res == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                for (String response : responseList) {
                    Log.d("MyLog", " this response " + response);
                    // парсим json
                    JSONObject jsonObj = new JSONObject(response);
                    String sku = jsonObj.getString("productId");

                    if (sku.equals("com.example.headsup.remove_ads")) {
                        String price = jsonObj.getString("price");
                        Log.d("MyLog", "activate price = " + price + jsonObj.getString("price_currency_code"));
                        sPref.edit().putString("currency", jsonObj.getString("price_currency_code")).commit();
                        sPref.edit().putString("price", price).commit();
                    } else {
                        // Each category in the details list gets a new PurchaseInfo, which
                        // replaces the loaded entry and its purchased flag. The owned-items pass
                        // below sets the flag again for items still owned. The map is not saved
                        // here.
                        PurchaseInfo purchaseInfo = new PurchaseInfo();
                        purchaseInfo.setPrice(jsonObj.getString("price"));
                        purchaseInfo.setCurrency(jsonObj.getString("price_currency_code"));
                        if (jsonObj.getString("productId").equals("com.example.headsup.swars")) {
                            purchaseInfo.setRequest_id(101);
                            purchases.put(101, purchaseInfo);
                        }
                        if (jsonObj.getString("productId").equals("com.example.headsup.lotr")) {
                            purchaseInfo.setRequest_id(102);
                            purchases.put(102, purchaseInfo);
                        }
                        if (jsonObj.getString("productId").equals("com.example.headsup.got")) {
                            purchaseInfo.setRequest_id(103);
                            purchases.put(103, purchaseInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // owned items
        try {
            Bundle ownedItems = billingService.getPurchases(3, PACKAGE_NAME, "inapp", null);

            int result = ownedItems.getInt("RESPONSE_CODE");
            if (result == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                for (int i = 0; i < ownedSkus.size(); ++i) {
                    // The !isPaid check makes the toast appear only on the first sync that finds
                    // the item, because savePaidState then stores paid as true.
                    if (ownedSkus.get(i).equals("com.example.headsup.remove_ads") && !isPaid()) {
                        savePaidState();
                        Toast.makeText(activity, activity.getResources().getString(R.string.adds_removed), Toast.LENGTH_LONG).show();
                    }
                    if (ownedSkus.get(i).equals("com.example.headsup.swars")) {
                        // An entry is marked only if it exists and is not yet marked, so a
                        // repeated sync changes nothing.
                        if (purchases != null && purchases.get(101) != null && !purchases.get(101).isPurchased()) {
                            PurchaseInfo purchaseInfo = purchases.get(101);
                            purchaseInfo.setPurchased(true);
                            purchases.put(101, purchaseInfo);
                        }
                    }
                    if (ownedSkus.get(i).equals("com.example.headsup.got")) {
                        if (purchases != null && purchases.get(103) != null && !purchases.get(103).isPurchased()) {
                            PurchaseInfo purchaseInfo = purchases.get(103);
                            purchaseInfo.setPurchased(true);
                            purchases.put(103, purchaseInfo);
                        }
                    }
                    if (ownedSkus.get(i).equals("com.example.headsup.lotr")) {
                        if (purchases != null && purchases.get(102) != null && !purchases.get(102).isPurchased()) {
                            PurchaseInfo purchaseInfo = purchases.get(102);
                            purchaseInfo.setPurchased(true);
                            purchases.put(102, purchaseInfo);
                        }
                    }
                }

            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e("MyLog", "вписок инапп покупок не получен");
        }
    }

    /**
     * Logs the button click, then starts the same purchase flow used for the categories.
     */
    public static void purchaseAddRemoval() throws RemoteException, IntentSender.SendIntentException {
        sendAnalyticsEvent("removeads_button", "click");
        purchaseInApp("com.example.headsup.remove_ads");
    }

    /**
     * Asks the billing service for a buy intent and launches it for a result. The SKU maps to
     * request codes 100 for remove-ads, 101, 102 and 103 for the categories, and -1 otherwise, so
     * that onActivityResult can tell them apart. If any exception is thrown for the remove-ads
     * SKU, it sets the paid flag and shows the "removed before" toast.
     */
    public static void purchaseInApp(String id) throws RemoteException, IntentSender.SendIntentException {
        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(3, PACKAGE_NAME, id, "inapp", "");
            Log.d("MyLog", "покупаем inapp " + id);
            sendAnalyticsEvent("clicked purchase", id);
            int requestCode = -1;
            requestCode = id.equals("com.example.headsup.remove_ads") ? 100 : requestCode;
            requestCode = id.equals("com.example.headsup.swars") ? 101 : requestCode;
            requestCode = id.equals("com.example.headsup.got") ? 103 : requestCode;
            requestCode = id.equals("com.example.headsup.lotr") ? 102 : requestCode;
            // startIntentSenderForResult returns the purchase outcome to onActivityResult with the
            // request code chosen above.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            MainActivity.activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        }catch (Exception e){
            if(id.equals("com.example.headsup.remove_ads")) {
                savePaidState();
                Toast.makeText(activity, activity.getResources().getString(R.string.adds_removed_before), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Defaults to false when the flag has never been written.
     */
    public static boolean isPaid(){
        return sPref.getBoolean("paid", false);
    }

    /**
     * Persists the flag, updates the lobby's remove-ads button if the lobby is showing, and hides
     * the banner ads at once.
     */
    private static void savePaidState(){
        sPref.edit().putBoolean("paid", true).commit();
        if(fragment instanceof LobbyFragment) {
            ((LobbyFragment) fragment).processAdRemovalButton();
        }
        Appodeal.hide(activity, 4);
    }


    /**
     * Handles results of the buy intents launched by purchaseInApp. A null Intent returns early.
     * For each code, it parses INAPP_PURCHASE_DATA only on RESULT_OK, and an item is granted only
     * when the JSON productId names it.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        if (data == null){
            Log.d("MyLog", "Intent пустой");
            return;
        }
        Log.d("MyLog", "В онрезалт мы всё таки попали requestCode=" + requestCode);
        String purchaseData;
        switch (requestCode){
            case 100:
                Log.d("MyLog", "PERFORM_PURCHASE_REMOVE_ADS");
                int responseCode = 0;
                responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String sign = data.getStringExtra("INAPP_DATA_SIGNATURE");
                if (resultCode == RESULT_OK) {
                    Log.d("MyLog", "PERFORM_PURCHASE_REMOVE_ADS result ok");
                    try {
                        JSONObject jsObj = new JSONObject(purchaseData);
                        String sku = jsObj.getString("productId");
                        if (sku.equals("com.example.headsup.remove_ads")) {
                            Log.d("MyLog", "inapp прошёл");
                            savePaidState();
                            Toast.makeText(activity, activity.getResources().getString(R.string.adds_removed), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.i("MyLog", " не вышла покупка");
                    }
                    // The success event is sent on any RESULT_OK, even when the purchase JSON
                    // fails to parse.
                    sendAnalyticsEvent("purchase_removeads", "success");
                } else {
                    sendAnalyticsEvent("purchase_removeads", "failed");
                    // мы вернулись не в RESULT_OK, а с ошибкой: кнопку не режем.
                }
                break;
            // The same purchase JSON is checked against three SKUs in turn, so a result under code
            // 101 updates whichever of the three products it names.
            case 101:
                purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                Log.d("MyLog", "PERFORM_PURCHASE_SWARS");
                if (resultCode == RESULT_OK) {
                    Log.d("MyLog", "PERFORM_PURCHASE_SWARS result ok");
                    try {
                        JSONObject jsObj = new JSONObject(purchaseData);
                        String sku = jsObj.getString("productId");
                        if (sku.equals("com.example.headsup.swars")) {
                            Log.d("MyLog", "inapp Swars прошёл");
                            sendAnalyticsEvent("Buy category", "Bought Star Wars");
                            Toast.makeText(activity, activity.getResources().getString(R.string.category_purchased), Toast.LENGTH_LONG).show();
                            // updatePurchased needs this entry to exist; loadPurchases makes sure
                            // keys 101 to 103 are present at startup.
                            updatePurchased(purchases.get(101));
                        }
                    } catch (JSONException e) {
                        Log.i("MyLog", " не вышла покупка swars");
                    }
                }
                purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject jsObj = new JSONObject(purchaseData);
                        String sku = jsObj.getString("productId");
                        if(sku.equals("com.example.headsup.got")) {
                            Log.d("MyLog", "inapp прошёл");
                            sendAnalyticsEvent("Buy category", "Bought GOT");
                            Toast.makeText(activity, activity.getResources().getString(R.string.category_purchased), Toast.LENGTH_LONG).show();
                            updatePurchased(purchases.get(103));
                        }
                    } catch (JSONException e) {
                        Log.i("MyLog", " не вышла покупка");
                    }
                }
                purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject jsObj = new JSONObject(purchaseData);
                        String sku = jsObj.getString("productId");
                        if(sku.equals("com.example.headsup.lotr")) {
                            Log.d("MyLog", "inapp прошёл");
                            sendAnalyticsEvent("Buy category", "Bought LOTR");
                            Toast.makeText(activity, activity.getResources().getString(R.string.category_purchased), Toast.LENGTH_LONG).show();
                            updatePurchased(purchases.get(102));
                        }
                    } catch (JSONException e) {
                        Log.i("MyLog", " не вышла покупка");
                    }
                }
                break;
            // Matches only the SKU that request code 102 maps to in purchaseInApp.
            case 102:
                purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject jsObj = new JSONObject(purchaseData);
                        String sku = jsObj.getString("productId");
                        if(sku.equals("com.example.headsup.lotr")) {
                            Log.d("MyLog", "inapp прошёл");
                            sendAnalyticsEvent("Buy category", "Bought LOTR");
                            Toast.makeText(activity, activity.getResources().getString(R.string.category_purchased), Toast.LENGTH_LONG).show();
                            updatePurchased(purchases.get(102));
                        }
                    } catch (JSONException e) {
                        Log.i("MyLog", " не вышла покупка");
                    }
                }
                break;
            // Checks the SKU for code 103 first and then the one for code 102, updating whichever
            // the purchase data names.
            case 103:
                purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject jsObj = new JSONObject(purchaseData);
                        String sku = jsObj.getString("productId");
                        if(sku.equals("com.example.headsup.got")) {
                            Log.d("MyLog", "inapp прошёл");
                            sendAnalyticsEvent("Buy category", "Bought GOT");
                            Toast.makeText(activity, activity.getResources().getString(R.string.category_purchased), Toast.LENGTH_LONG).show();
                            updatePurchased(purchases.get(103));
                        }
                    } catch (JSONException e) {
                        Log.i("MyLog", " не вышла покупка");
                    }
                }
                purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject jsObj = new JSONObject(purchaseData);
                        String sku = jsObj.getString("productId");
                        if(sku.equals("com.example.headsup.lotr")) {
                            Log.d("MyLog", "inapp прошёл");
                            sendAnalyticsEvent("Buy category", "Bought LOTR");
                            Toast.makeText(activity, activity.getResources().getString(R.string.category_purchased), Toast.LENGTH_LONG).show();
                            updatePurchased(purchases.get(102));
                        }
                    } catch (JSONException e) {
                        Log.i("MyLog", " не вышла покупка");
                    }
                }
                break;
        }
    }

    /**
     * Re-inserts the entry under the request id stored in the object and saves the whole map right
     * away, so the flag survives a restart.
     */
    private void updatePurchased(PurchaseInfo purchaseInfo) {
        purchaseInfo.setPurchased(true);
        // хранение покупок
        purchases.put(purchaseInfo.getRequest_id(), purchaseInfo);
        savePurchases();
    }

    // Сохраняем данные о покупках
    public void savePurchases() {
        // Gson writes the Integer keys as JSON strings; loadPurchases turns them back into
        // Integers through its TypeToken.
        sPref.edit().putString("com.example.headsup.purchases", new Gson().toJson(purchases)).commit();
    }

    // Загружаем данные о покупках
    public void loadPurchases() {
        // When nothing is stored or the JSON fails to parse, the map ends up null or newly
        // created, and the checks below leave an empty map.
        try {
            purchases = new Gson().fromJson(sPref.getString("com.example.headsup.purchases", ""), new TypeToken<HashMap<Integer, PurchaseInfo>>() {
            }.getType());
        } catch (Exception e) {
            purchases = new HashMap<>();
        }
        if (purchases == null) {
            purchases = new HashMap<>();
        }
        // Only key 101 is checked. When it is missing, all three entries are seeded with blank
        // PurchaseInfo objects and saved.
        if (!purchases.containsKey(101)) {
            purchases.put(101, new PurchaseInfo());
            purchases.put(102, new PurchaseInfo());
            purchases.put(103, new PurchaseInfo());
            savePurchases();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Класс, чтобы соединиться с сервисом InApp-биллинга в фоновом потоке.
    class ConnectToBillingAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            // Starts the bind from the worker thread; the ServiceConnection callbacks are
            // delivered later, apart from this task.
            connectToBillingService();
            return null;
        }
    }

    /**
     * Returns the live map, so changes made by callers change the state that savePurchases writes.
     */
    public static HashMap<Integer, PurchaseInfo> getPurchases() {
        return purchases;
    }

    private void initAds() {
        // The Appodeal key comes from string resources; the numeric argument selects the ad types
        // the SDK starts with.
        Appodeal.initialize(this, activity.getResources().getString(R.string.appodeal_key), 135);
    }

    private class UnityAdsListener implements IUnityAdsListener{
        @Override
        public void onUnityAdsReady(String s) {

        }

        @Override
        public void onUnityAdsStart(String s) {

        }

        /**
         * Starts the game the lobby selected, however the ad finished, but only if the lobby is
         * still the current fragment.
         */
        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            if(getFragment() instanceof LobbyFragment) {
                openGame(((LobbyFragment) getFragment()).getKeyForPlay());
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

        }
    }

    /**
     * Uses GONE rather than INVISIBLE so the hidden views take up no layout space.
     */
    private static void hideSnowyBanner(){
        snowyBanner.setVisibility(View.GONE);
        cancelSnowy.setVisibility(View.GONE);
        installSnowy.setVisibility(View.GONE);
    }

    private static void showSnowyBanner(){
        // Checks the paid flag again here, even though showFullScreenBanner already checks it.
        if(isPaid()) return;
        snowyBanner.setVisibility(View.VISIBLE);
        cancelSnowy.setVisibility(View.VISIBLE);
        installSnowy.setVisibility(View.VISIBLE);
        sendAnalyticsEvent("FunnyFaces", "Shown");
    }

    private static void showSashaBanner(){
        // Opens a separate activity on top of this one when the user has not paid.
        if(isPaid()) return;
        Intent intent = new Intent(activity, SashaActivity.class);
        activity.startActivity(intent);
    }

    public static void onLobbyLoaded(){
        // The counter stops changing once the user has paid or agreed to install.
        if(isPaid()|| sPref.getBoolean("IT_S_YOU_AGREED_KEY", false)) return;

        int passes = sPref.getInt("ITS_YOU_PASSED_KEY", 0);
        // Cycles 0→1→2→3→1: when the next value would reach 4 it wraps to 1, which is the value
        // that showFullScreenBanner looks for.
        if(passes + 1 >= 4){
            passes = 1;
        }else passes += 1;

        sPref.edit().putInt("ITS_YOU_PASSED_KEY", passes).commit();
    }

    /**
     * The application object must be App and activity must already be set; the action is sent as
     * the "action" parameter of the named event.
     */
    public static void sendAnalyticsEvent(String eventName, String eventAction){
        Bundle bundle = new Bundle();
        bundle.putString("action", eventAction);
        ((App) activity.getApplication()).getFirebaseAnalytics().logEvent(eventName, bundle);
    }

    /**
     * Returns the shared static preferences instance opened in onCreate.
     */
    public SharedPreferences getsPref(){
        return sPref;
    }
}
