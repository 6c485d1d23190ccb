/*
 * Hosts the game's single screen. onCreate stores the activity, preferences and fragment manager
 * in companion fields that the static helpers below depend on, then starts ads, shows the lobby
 * fragment and launches TitleActivity on top. Fragments are swapped into R.id.container through
 * the companion open methods, which also record the current fragment that onBackPressed dispatches
 * on. Ads appear only while the "paid" preference is false; a remove-ads purchase reported through
 * onPurchasesUpdated or onActivityResult sets it. Interstitial callbacks return control through
 * videoSubstListener, and a banner with its own install and cancel buttons can take the place of
 * one interstitial.
 */
package com.brinoto.headsup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.appodeal.ads.Appodeal
import com.brinoto.headsup.billing.BillingClientWrapper
import com.appodeal.ads.InterstitialCallbacks
import com.appodeal.ads.initializing.ApdInitializationCallback
import com.appodeal.ads.initializing.ApdInitializationError

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

/**
 * Receives permission results and Play Billing purchase updates directly, so both arrive on this
 * activity instance.
 */
class MainActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback, PurchasesUpdatedListener {

    private var titleFragment: Fragment? = null
    /**
     * These three views are always shown and hidden together by showSnowyBanner and
     * hideSnowyBanner. They are lateinit, so nothing may touch them before the findViewById calls
     * in onCreate.
     */
    private lateinit var snowyBanner : ImageView
    private lateinit var cancelSnowy : ImageView
    private lateinit var installSnowy : ImageView

    /**
     * Exposes the companion preferences, which stay null until the first onCreate has run.
     */
    fun getsPref(): SharedPreferences? = sPref



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Counter(this)



        // Window features must be requested before setContentView, or Android throws when the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_main)

        sPref = getSharedPreferences("com.brinoto.headsUp.Pref", MODE_PRIVATE)

        // Must be set before initAds, which dereferences activity with !!, and before any
        // companion helper is called.
        activity = this
        PACKAGE_NAME = getPackageName()
        // Must be assigned before openLobbyFragment, because openFragment uses frManager
        // null-safely and would skip the transaction without any error.
        frManager = supportFragmentManager

        // Placed before initAds so that it runs ahead of Appodeal.initialize.
        Appodeal.disableNetwork("cheetah")
        initAds()
        logkey()



        snowyBanner = findViewById(R.id.snowyBanner)
        cancelSnowy = findViewById(R.id.cancelSnowy)
        installSnowy = findViewById(R.id.installSnowy)




        // The lobby goes into the container first, and TitleActivity is then started on top of it.
        // The lobby is what remains when the title screen closes.
        openLobbyFragment()
       openTitle()

        // Cancelling does not set SNOWY_AGREED_KEY, so onLobbyLoaded keeps counting. Once the
        // count passes 1, showFullScreenBanner no longer picks this banner.
        cancelSnowy.setOnClickListener {
            hideSnowyBanner()
            sendAnalyticsEvent("SNOW BANNER", "cancelled")

        }


            // The agreed flag is written with commit, which is synchronous, before the store
            // intent leaves the app. After that, onLobbyLoaded and showFullScreenBanner both stop
            // at their SNOWY_AGREED_KEY check.
            installSnowy.setOnClickListener {
            sendAnalyticsEvent("FunnyFaces", "clicked")
            sPref?.edit()?.putBoolean(SNOWY_AGREED_KEY, true)?.commit()
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=com.brinoto.funnyfaces")
            startActivity(intent)
            hideSnowyBanner()
        }

    }

    private fun initAds() {
       // Requests interstitial, banner and rewarded video in one bitmask. The initialization
       // callback ignores any errors it receives.
       Appodeal.initialize(this, activity!!.resources.getString(R.string.appodeal_key), Appodeal.INTERSTITIAL or Appodeal.BANNER or Appodeal.REWARDED_VIDEO, object : ApdInitializationCallback {
           override fun onInitializationFinished(errors: List<ApdInitializationError>?) {

           }
       })
        // videoSubstListener.go() runs on failed load, failed show, click and close, but not on
        // loaded, shown or expired. The registered listener therefore resumes both after an ad
        // ends and when no ad can appear.
        Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
            override fun onInterstitialLoaded(isPrecache: Boolean) {
            }

            override fun onInterstitialFailedToLoad() {
                videoSubstListener?.go()

            } //Called when ad is failed to load.


            override fun onInterstitialShowFailed() {
                //Called when interstitial ad is not available for display.
                videoSubstListener?.go()
            }

            override fun onInterstitialClicked() {
                //Called when interstitial is clicked.
                videoSubstListener?.go()
            }


            override fun onInterstitialShown() {
                //Called when interstitial ad is displayed.
            }

            override fun onInterstitialClosed() {
                //Called when interstitial ad is closed.
                videoSubstListener?.go()
            }

            override fun onInterstitialExpired() {
                //Called when cached interstitial ad has expired.
            }
        })
    }


    /**
     * Shows the explanation dialog if any one of the six permissions is missing. Cancel only
     * dismisses it, so this check runs again each time closeTitle schedules it.
     */
    fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED

                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED

                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED

                ) {
            val builder = AlertDialog.Builder(this)

            val itemView = layoutInflater.inflate(R.layout.prompts_vote, null)
            builder.setView(itemView)

            itemView.findViewById<TextView>(R.id.tvvo).text = resources.getString(R.string.warning_permissions_descript)




            builder.setCancelable(false)

            // Requests all six permissions in one call, even those already granted. The answer
            // returns to onRequestPermissionsResult under PERMISSIONS_REQUEST.
            builder.setPositiveButton("OK") { _, _ ->
                ActivityCompat.requestPermissions(this@MainActivity,
                        arrayOf(Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.INTERNET,
                                Manifest.permission.ACCESS_NETWORK_STATE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSIONS_REQUEST)
            }
            builder.setNegativeButton(resources.getString(android.R.string.cancel), null)
            val alert = builder.create()
            alert.setTitle(resources.getString(R.string.warning_permissions))
            // Skips showing the dialog when the activity is already finishing, because the window
            // it would attach to is going away.
            if (!isFinishing)
                alert.show()

        }
    }

    /**
     * Shows one toast for each permission that was not granted, so two denials give two toasts.
     * The method does not finish the activity itself.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST -> {
                for (i in grantResults.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        Toast.makeText(this, resources.getString(R.string.grants_not_received_exit), Toast.LENGTH_LONG).show()
                }
                return
            }
            else ->
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

    if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
        val newOrientation = newConfig.orientation
    }

    }



    /**
     * Does nothing if activity is null; otherwise it starts TitleActivity from the stored
     * activity's base context.
     */
    private fun openTitle() {
        if (activity != null) activity!!.startActivity(Intent(activity!!.baseContext, TitleActivity::class.java))
    }


    override fun onResume() {
        super.onResume()

        // Shows the banner again on every resume while unpaid, which covers returning from other
        // activities.
        if (!isPaid()) {
            showBanner()
            Appodeal.setLogLevel(com.appodeal.ads.utils.Log.LogLevel.debug)
        }
    }


    /**
     * Replaces the companion answers list with a copy of the given list. Clearing it first stops
     * repeated calls from piling up entries.
     */
    fun showAdvert(answers: List<Answer>) {
        Companion.answers.clear()
        Companion.answers.addAll(answers)
    }


    /**
     * Formats the current local date as eight digits: year, month, then day.
     */
    private fun getCurrentStringedDate(): String {
        val c = Date()
        val simpleDateFormat = SimpleDateFormat("yyyyMMdd")
        return simpleDateFormat.format(c)
    }



    /**
     * Game and results fragments handle back themselves. A lobby with an open dialog just closes
     * that dialog. Anything else counts toward the rate-app prompt and closes the activity.
     */
    override fun onBackPressed() {

        val current = fragment

        // Dispatches on the companion fragment field, which always holds the fragment most
        // recently set by an open method.
        when(current) {
            is LobbyFragment-> {
                if(current.isDialogOpen()) {
                    current.dismissDialog()
                    return
                }
            }
            is BaseGameFragment-> {
                // Back from a game hands over to the game fragment and then always returns to a
                // new lobby.
                current.onBackPressed()
                openLobbyFragment()
                return
            }
            is GameResultsFragment-> {
                current.onBackPressed()
                return
            }
        }



        // Counts exits that reach this point. If sPref is null, the count is 1 and nothing is
        // stored.
        val watched = (sPref?.getInt("watched", 0) ?: 0) + 1
        Log.d("MyLog", "watched=" + watched)
        sPref?.edit()?.putInt("watched", watched)?.commit()


        // Worked example: the first and second exits give 1 and 2, so the app finishes. The third
        // gives 3, so the vote dialog appears unless "voted" is already true.
        if (watched < 3 || sPref?.getBoolean("voted", false) == true) {
            if (fragment != null) {
                supportFragmentManager.beginTransaction().remove(fragment!!).commit()
            }
            finish()
        }
        // A missing "voted" key reads as false, so the dialog shows on every exit from the third
        // one on until a button is pressed.
        if (watched >= 3 && sPref?.getBoolean("voted", false) == false) {
            val builder = AlertDialog.Builder(this)

            val itemView = layoutInflater.inflate(R.layout.prompts_vote, null)
            builder.setView(itemView)
            builder.setPositiveButton(resources.getString(R.string.evaluate_confirm)) { _, _ ->
                sPref?.edit()?.putBoolean("voted", true)?.commit()
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=com.brinoto.headsup")
                startActivity(intent)
                if (fragment != null) {
                    supportFragmentManager.beginTransaction().remove(fragment!!).commit()
                }
                finish()
            }
            // Resets the counter to 0, so the next two exits close directly and the third asks
            // again.
            builder.setNegativeButton(resources.getString(R.string.evaluate_later)) { _, _ ->
                sPref?.edit()?.putInt("watched", 0)?.commit()
                if (fragment != null) {
                    supportFragmentManager.beginTransaction().remove(fragment!!).commit()
                }
                finish()
            }
            val alert = builder.create()
            alert.setTitle(resources.getString(R.string.evaluate_app))
            alert.show()
        }


    }

    /**
     * Logs a Base64 SHA digest of each signing certificate of the app's package.
     */
    private fun logkey() {
        try {
            val info = packageManager.getPackageInfo(
                    "com.brinoto.headsup",
                    PackageManager.GET_SIGNATURES)
            // If signatures is null, the !! throws a NullPointerException, which the generic
            // Exception catch below logs.
            for (signature in info.signatures!!) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Log.e("MyLog", String(Base64.encode(md.digest(), 0)))
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("name not found", e.toString())
        } catch (e: NoSuchAlgorithmException) {
            Log.e("no such an algorithm", e.toString())
        } catch (e: Exception) {

            Log.e("exception", e.toString())
        }

    }

    /**
     * Sends the click event, then hands off to purchaseInApp with the remove-ads SKU.
     */
    @Throws(IntentSender.SendIntentException::class, RemoteException::class)
     fun purchaseAddRemoval() {
        sendAnalyticsEvent("removeads_button", "click")

        purchaseInApp("com.brinoto.headsup.remove_ads")
    }

     /**
      * Marks the app as paid and updates the UI at once: the lobby's remove-ads button and the
      * banner.
      */
     private fun savePaidState() {
        Toast.makeText(activity, getString(R.string.adds_removed), Toast.LENGTH_LONG).show()
        sPref?.edit()?.putBoolean("paid", true)?.commit()

        val fragm = fragment
        if (fragm is LobbyFragment) fragm.processAdRemovalButton()
        // Calls Appodeal.hide directly because "paid" is already true at this point, so hideBanner
        // would return early.
        Appodeal.hide(activity!!, Appodeal.BANNER)

    }


    /**
     * Saves the paid state only when the result is OK and at least one purchased item carries the
     * remove-ads SKU. A null list compares as null == true, which is false.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases?.any {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED && it.skus.contains("com.brinoto.headsup.remove_ads")
                } == true) savePaidState()
    }

    /**
     * Handles purchase results that come back through an intent carrying INAPP_PURCHASE_DATA JSON.
     * The productId is compared against the SKU expected for the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //Обрабатываем покупку
        if (data == null) {
            Log.d("MyLog", "Intent пустой")
            return
        }
        Log.d("MyLog", "В онрезалт мы всё таки попали requestCode=" + requestCode)
        // Request codes are the PERFORM_PURCHASE constants declared in the companion object.
        when (requestCode) {
            PERFORM_PURCHASE_REMOVE_ADS -> {
                Log.d("MyLog", "PERFORM_PURCHASE_REMOVE_ADS")
                val responseCode = data.getIntExtra("RESPONSE_CODE", 0)
                val purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA")
                val dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE")
                // On RESULT_OK, a matching productId calls savePaidState. A JSONException is
                // logged and the purchase is ignored.
                if (resultCode == Activity.RESULT_OK) {
                    Log.d("MyLog", "PERFORM_PURCHASE_REMOVE_ADS result ok")
                    try {
                        val jo = JSONObject(purchaseData)
                        val sku = jo.getString("productId")
                        // Вот здесь можно проверить данные покупки на достоверность (см. в документации security)

                        //пока предположим что всё ок
                        if (sku == "com.brinoto.headsup.remove_ads") {
                            Log.d("MyLog", "inapp прошёл")
                            savePaidState()
                            Toast.makeText(activity, activity!!.resources.getString(R.string.adds_removed), Toast.LENGTH_LONG).show()

                        }
                    } catch (e: JSONException) {
                        Log.i("MyLog", " не вышла покупка")
                    }

                    // Sent for any RESULT_OK, including when the productId did not match or the
                    // JSON could not be parsed.
                    sendAnalyticsEvent("purchase_removeads", "success")

                } else {
                    sendAnalyticsEvent("purchase_removeads", "failed")

                }            }
            // The first block handles the swars SKU and only sends analytics and a toast. No state
            // is stored for the category.
            PERFORM_PURCHASE_SWARS -> {
                Log.d("MyLog", "PERFORM_PURCHASE_SWARS")
                val purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA")
                if (resultCode == Activity.RESULT_OK) {
                    Log.d("MyLog", "PERFORM_PURCHASE_SWARS result ok")
                    try {
                        val jo = JSONObject(purchaseData)
                        val sku = jo.getString("productId")
                        // Вот здесь можно проверить данные покупки на достоверность (см. в документации security)

                        //пока предположим что всё ок
                        if (sku == "com.brinoto.headsup.swars") {
                            Log.d("MyLog", "inapp Swars прошёл")
                            sendAnalyticsEvent("Buy category", "Bought Star Wars")
                            Toast.makeText(activity, activity!!.resources.getString(R.string.category_purchased), Toast.LENGTH_LONG).show()

                        }
                    } catch (e: JSONException) {
                        Log.i("MyLog", " не вышла покупка swars")
                    }

                }
                val purchaseData1 = data.getStringExtra("INAPP_PURCHASE_DATA")
                if (resultCode == Activity.RESULT_OK) {

                    try {
                        val jo = JSONObject(purchaseData1)
                        val sku = jo.getString("productId")
                        // Вот здесь можно проверить данные покупки на достоверность (см. в документации security)

                        //пока предположим что всё ок
                        if (sku == "com.brinoto.headsup.got") {
                            Log.d("MyLog", "inapp прошёл")
                            sendAnalyticsEvent("Buy category", "Bought GOT")
                            Toast.makeText(activity, activity!!.resources.getString(R.string.category_purchased), Toast.LENGTH_LONG).show()

                        }
                    } catch (e: JSONException) {
                        Log.i("MyLog", " не вышла покупка")
                    }

                }
                //this is just the same inapp request
                val purchaseData2 = data.getStringExtra("INAPP_PURCHASE_DATA")
                if (resultCode == Activity.RESULT_OK) {

                    try {
                        val jo = JSONObject(purchaseData2)
                        val sku = jo.getString("productId")

                        if (sku == "com.brinoto.headsup.lotr") {
                            Log.d("MyLog", "inapp прошёл")
                            sendAnalyticsEvent("Buy category", "Bought LOTR")
                            Toast.makeText(activity, activity!!.resources.getString(R.string.category_purchased), Toast.LENGTH_LONG).show()

                        }
                    } catch (e: JSONException) {
                        Log.i("MyLog", " не вышла покупка")
                    }
                }
            }
            PERFORM_PURCHASE_GOT -> {
                val purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA")
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        val jo = JSONObject(purchaseData)
                        val sku = jo.getString("productId")
                        // Вот здесь можно проверить данные покупки на достоверность (см. в документации security)
                        //пока предположим что всё ок
                        if (sku == "com.brinoto.headsup.got") {
                            Log.d("MyLog", "inapp прошёл")
                            sendAnalyticsEvent("Buy category", "Bought GOT")
                            Toast.makeText(activity, activity!!.resources.getString(R.string.category_purchased), Toast.LENGTH_LONG).show()

                        }
                    } catch (e: JSONException) {
                        Log.i("MyLog", " не вышла покупка")
                    }

                }
                val purchaseData1 = data.getStringExtra("INAPP_PURCHASE_DATA")
                if (resultCode == Activity.RESULT_OK) {
                try {
                val jo = JSONObject(purchaseData1)
                val sku = jo.getString("productId")

                if(sku == "com.brinoto.headsup.lotr") {
                Log.d("MyLog", "inapp прошёл")
                sendAnalyticsEvent("Buy category", "Bought LOTR")
                Toast.makeText(activity, activity!!.resources.getString(R.string.category_purchased), Toast.LENGTH_LONG).show()

                }
                } catch (e: JSONException) {
                Log.i("MyLog", " не вышла покупка")
                }
                }
            }

            // Matches only the lotr SKU; as with the other categories, this branch stores nothing
            // beyond analytics and a toast.
            PERFORM_PURCHASE_LOTR -> {
                val purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA")
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        val jo = JSONObject(purchaseData)
                        val sku = jo.getString("productId")
                        // Вот здесь можно проверить данные покупки на достоверность (см. в документации security)
                        //пока предположим что всё ок
                        if (sku == "com.brinoto.headsup.lotr") {
                            Log.d("MyLog", "inapp прошёл")
                            sendAnalyticsEvent("Buy category", "Bought LOTR")
                            Toast.makeText(activity, activity!!.resources.getString(R.string.category_purchased), Toast.LENGTH_LONG).show()

                        }
                    } catch (e: JSONException) {
                        Log.i("MyLog", " не вышла покупка")
                    }

                }
            }

        }
    }





    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()

    }


    override fun onStop() {
        super.onStop()


    }

    override fun onDestroy() {
        Log.d("MyLog", "DESTROY")
        super.onDestroy()

    }

    /**
     * Hides all three views; it does not change any preference.
     */
    private fun hideSnowyBanner() {
        snowyBanner.visibility = View.GONE
        cancelSnowy.visibility = View.GONE
        installSnowy.visibility = View.GONE
    }

    /**
     * Does nothing once paid. Otherwise it shows the three views and logs that the banner was
     * shown.
     */
    private fun showSnowyBanner() {

        if(isPaid()) return
        snowyBanner.visibility = View.VISIBLE
        cancelSnowy.visibility = View.VISIBLE
        installSnowy.visibility = View.VISIBLE
        sendAnalyticsEvent("FunnyFaces", "Shown")

    }

    /**
     * Holds process-wide state set in onCreate. Every helper here assumes a MainActivity has been
     * created, and the !! calls throw if activity or sPref is still null.
     */
    companion object {

        /**
         * Only this class can set it, through the open methods. Code outside the class can read
         * it.
         */
        var fragment: Fragment? = null
            private set
        /**
         * Request codes that onActivityResult switches on. Each matches one purchase branch.
         */
        private const val PERFORM_PURCHASE_REMOVE_ADS = 100
        private const val PERFORM_PURCHASE_SWARS = 101
        private const val PERFORM_PURCHASE_LOTR = 102
        private const val PERFORM_PURCHASE_GOT = 103

        /**
         * Preference keys: how many times the lobby has loaded without agreement, and whether the
         * install button was pressed.
         */
        private const val SNOWY_PASSED_KEY = "SNOWY_PASSED_KEY"
        private const val SNOWY_AGREED_KEY = "SNOWY_AGREED_KEY"

        const val FULL_SCREEN = true

        const val PERMISSIONS_REQUEST = 1
        const val CAMERA_ID = 1

        /**
         * Callback resumed by the interstitial callbacks. It is null until another component sets
         * it, and in that case the go() calls do nothing.
         */
        var videoSubstListener: OnVideoSubstListener? = null

        private var frManager: FragmentManager? = null

        /**
         * The most recently created MainActivity. The casts to MainActivity in the helpers rely on
         * this.
         */
        var activity: Activity? = null
        @JvmField
        var sPref: SharedPreferences? = null

        var PACKAGE_NAME: String = ""
        var answers: MutableList<Answer> = ArrayList()

        /**
         * Runs checkPermissions on the main thread 500 ms after the call, through a Handler on the
         * main looper.
         */
        fun closeTitle() {
            Handler(Looper.getMainLooper()).postDelayed({
                (activity as MainActivity).checkPermissions()
            }, 500)

        }

        /**
         * True only when the stored "paid" flag is true. A null sPref or a missing key gives
         * false.
         */
        @JvmStatic
        fun isPaid(): Boolean = sPref?.getBoolean("paid", false) ?: false

        /**
         * Counts lobby loads while unpaid and not agreed. Worked example: the first load stores 1
         * and the second stores 2. Writes use apply, so they are asynchronous.
         */
        fun onLobbyLoaded() {
            if (isPaid()) return
            if (sPref!!.getBoolean(SNOWY_AGREED_KEY, false)) return

            val times = sPref!!.getInt(SNOWY_PASSED_KEY, 0) + 1
            sPref?.edit()?.putInt(SNOWY_PASSED_KEY, times)?.apply()
        }

        /**
         * Shows the banner at the top of the screen while unpaid.
         */
        fun showBanner() {
            if(isPaid()) return
            Appodeal.show(activity!!, Appodeal.BANNER_TOP)
        }

        /**
         * While paid this returns before hiding, so savePaidState hides the banner directly.
         */
        fun hideBanner() {
            if(isPaid()) return
            Appodeal.hide(activity!!, Appodeal.BANNER)
        }

        fun openLobbyFragment() {
            fragment = LobbyFragment.newInstance()
            openFragment()
        }

        /**
         * Uses commitAllowingStateLoss, so a swap after the state is saved does not throw, though
         * it may be lost on restore.
         */
        private fun openFragment() {
            fragment?.let {
                frManager?.beginTransaction()?.replace(R.id.container, it)?.commitAllowingStateLoss()
            }
        }

        fun openGameResults(answers: ArrayList<Answer>) {
            fragment = GameResultsFragment.newInstance(answers)
            openFragment()
        }

        fun openGame(category: Int) {
            fragment = BaseGameFragment.newInstance(category)
            openFragment()
        }

        /**
         * Only the remove-ads SKU starts a flow, each time with a new BillingClientWrapper. Any
         * other SKU matches no branch and nothing happens.
         */
        @Throws(RemoteException::class, IntentSender.SendIntentException::class)
        fun purchaseInApp(sku : String) {
            when(sku) {
                "com.brinoto.headsup.remove_ads" -> BillingClientWrapper(activity!!, activity as MainActivity).requireAndPurchaseRemoveAds()
            }
        }

        /**
         * Worked example: after the first lobby load the count is 1, so the next call shows the
         * install banner instead of an interstitial. Once the count reaches 2, interstitials show
         * instead.
         */
        fun showFullScreenBanner() {
            if (isPaid()) return
            if (!sPref!!.getBoolean(SNOWY_AGREED_KEY, false) && sPref!!.getInt(SNOWY_PASSED_KEY, 0) == 1) {
                (activity as MainActivity).showSnowyBanner()
                return
            }
            activity?.let { Appodeal.show(it, Appodeal.INTERSTITIAL) }
        }

        @JvmStatic
        fun sendAnalyticsEvent(category: String, action: String) {
            // No analytics backend is wired up; events are dropped.
        }

    }
}
