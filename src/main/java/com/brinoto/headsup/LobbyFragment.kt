/*
 * Builds the lobby screen: a scrolling list of category panels, a play-time menu, and an intro
 * card that slides in over a grey overlay. Each panel's click passes a fixed integer key, a header
 * and a description to createIntroDialog. That method stores the key in keyForPlay, picks the
 * card's image and background by key, and rebinds the start and back buttons. Starting goes to
 * MainActivity.openGame, possibly after a rewarded video or interstitial in showVideoAds, or to an
 * in-app purchase, chosen by the Int tag on the start button. The chosen round length is kept as
 * MINUTES_KEY in MainActivity's shared preferences. Most views are lateinit and are bound only in
 * onCreateView, so every other method depends on it having run.
 */
package com.brinoto.headsup

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.appodeal.ads.Appodeal
import com.appodeal.ads.RewardedVideoCallbacks

/**
 * Holds view references that are bound once in onCreateView. Because most are lateinit, calling
 * createIntroDialog, dismissDialog, processAdRemovalButton or the minutes helpers before
 * onCreateView throws UninitializedPropertyAccessException.
 */
class LobbyFragment : Fragment() {
    /**
     * The intro card. It is animated in by createIntroDialog and out by dismissDialog, and its
     * background drawable is swapped per category key on every open.
     */
    private lateinit var dialog: RelativeLayout
    /**
     * Overlay behind the card. createIntroDialog sets it VISIBLE and fades it in; dismissDialog
     * fades it and sets it GONE, while the card itself only receives animations.
     */
    private lateinit var greyOutForDialog: RelativeLayout
    /**
     * Back button of the card. Its click listener is replaced on every createIntroDialog; it reads
     * the button's own tag to choose an analytics event, then dismisses the card.
     */
    private lateinit var ivBack: ImageView
    /**
     * Timer icon that opens the minutes menu. It and llminutes are always toggled together, one
     * GONE while the other is VISIBLE.
     */
    private lateinit var ivTimer: ImageView
    /**
     * Radio icons for 1, 2 and 3 minutes. showMinutesMenu resets all three to unchecked, then
     * checks the one matching the stored MINUTES_KEY.
     */
    private lateinit var iv1minutes: ImageView
    private lateinit var iv2minutes: ImageView
    private lateinit var iv3minutes: ImageView
    /**
     * Label beside the ad-removal button. It is nullable and only touched through ?., and
     * processAdRemovalButton hides it together with inApp.
     */
    private var tvInAppLabel: TextView? = null
    /**
     * Tappable rows; each stores its own minute count (1, 2 or 3) under MINUTES_KEY and closes the
     * menu.
     */
    private lateinit var ll1Minutes: LinearLayout
    private lateinit var ll2Minutes: LinearLayout
    private lateinit var ll3Minutes: LinearLayout
    /**
     * Text of the intro card. tvSpecialCondition is set GONE on every open, and nothing in this
     * class makes it visible again.
     */
    private lateinit var tvDialogHeader: TextView
    private lateinit var tvDialogDescription: TextView
    private lateinit var tvSpecialCondition: TextView
    /**
     * Start button container. Its Int tag, not its picture, selects the action in its click
     * listener: video, buy or play.
     */
    private lateinit var rlStart: RelativeLayout
    /**
     * Ad-removal purchase button, configured by processAdRemovalButton.
     */
    private lateinit var inApp: ImageView
    /**
     * Category panels. Each click listener in onCreateView maps its panel to a fixed key from 1 to
     * 34, which createIntroDialog, getImageForDialog and getBackgroundForDialog all switch on.
     */
    private lateinit var panelAct: RelativeLayout
    private lateinit var panelGot: RelativeLayout
    private lateinit var panelLotr: RelativeLayout
    private lateinit var panelSwars: RelativeLayout
    private lateinit var panelComic: RelativeLayout
    private lateinit var panelTvShows: RelativeLayout
    private var panelTikTok: RelativeLayout? = null
    private lateinit var panelMobileGames: RelativeLayout
    private lateinit var panelVideoGames: RelativeLayout
    private lateinit var panelWrestlers: RelativeLayout
    private lateinit var panelCartoon: RelativeLayout
    private lateinit var panelMime: RelativeLayout
    private lateinit var panelSounds: RelativeLayout
    private lateinit var panelAnimals: RelativeLayout
    private lateinit var panelActivities: RelativeLayout
    private lateinit var panelCelebreties: RelativeLayout
    private lateinit var panelLeisure: RelativeLayout
    private lateinit var panelBrand: RelativeLayout
    private lateinit var panelWardrobe: RelativeLayout
    private lateinit var panelCountries: RelativeLayout
    private lateinit var panelFood: RelativeLayout
    private lateinit var panelCinema: RelativeLayout
    private lateinit var panelMusic: RelativeLayout
    private lateinit var panelBloggers: RelativeLayout
    /**
     * Container of the three minute rows.
     */
    private lateinit var llminutes: LinearLayout
    /**
     * Image inside rlStart. createIntroDialog sets it to ic_btn_start on every open.
     */
    private lateinit var ivStart: ImageView
    /**
     * Card illustration, filled by getImageForDialog for the opened key.
     */
    private var ivDialog: ImageView? = null

    private lateinit var panelPotter: RelativeLayout
    private lateinit var panelPersona: RelativeLayout
    private lateinit var panelDevices: RelativeLayout
    private lateinit var panelInventions: RelativeLayout
    private lateinit var panelKpop: RelativeLayout
    private var panelBodyParts: RelativeLayout? = null
    private var panelCars: RelativeLayout? = null
    private var panelFootball: RelativeLayout? = null
    private var panelPlants: RelativeLayout? = null

    private lateinit var panelLitHeroes: RelativeLayout
    /**
     * True from createIntroDialog until the delayed body of dismissDialog runs; read through
     * isDialogOpen.
     */
    private var isDialogShown = false
    /**
     * Purchase details used by the buy branch of the start listener. createIntroDialog resets it
     * to null on every open so details from a previous category do not carry over.
     */
    private var info: PurchaseInfo? = null
    /**
     * Last dialog built by showInstallAlert. Both of its buttons close it through this field.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * -1 until the first intro card opens, then the key of the most recently opened card; returned
     * by getKeyForPlay.
     */
    private var keyForPlay = -1
    private var btn_timer: ImageView? = null
    /**
     * Forces portrait, inflates the lobby, binds every view, applies the fonts, and wires the
     * minutes menu, the ad-removal button and every category panel before returning the root view.
     */
    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                     savedInstanceState: Bundle?): View? {
        // Applied to the hosting activity each time the lobby view is built, not only on the first
        // build.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Inflated without a parent; the fragment manager attaches the returned view to the
        // container.
        val rootView = inflater.inflate(R.layout.fragment_lobby, null)
        // This view is shown only while MainActivity.isPaid() is false and is removed from layout
        // otherwise.
        rootView.findViewById<View>(R.id.non_paid_view).visibility = if (MainActivity.isPaid()) View.GONE else View.VISIBLE
        // Each cast applies to the findViewById result, so every id must exist in fragment_lobby
        // as a RelativeLayout or this block throws.
        panelPotter = rootView.findViewById(R.id.panelPotter) as RelativeLayout
        panelPersona = rootView.findViewById(R.id.panelPersona) as RelativeLayout
        panelDevices = rootView.findViewById(R.id.panelDevices) as RelativeLayout
        panelInventions = rootView.findViewById(R.id.panelInventions) as RelativeLayout
        panelKpop = rootView.findViewById(R.id.panelKpop) as RelativeLayout
        panelLitHeroes = rootView.findViewById(R.id.panelLitHeroes) as RelativeLayout
        panelCartoon = rootView.findViewById(R.id.panelCartoon) as RelativeLayout
        panelMime = rootView.findViewById(R.id.panelMime) as RelativeLayout
        panelSounds = rootView.findViewById(R.id.panelSound) as RelativeLayout
        panelAnimals = rootView.findViewById(R.id.panelAnimals) as RelativeLayout
        panelActivities = rootView.findViewById(R.id.panelActivities) as RelativeLayout
        panelCelebreties = rootView.findViewById(R.id.panelCelebreties) as RelativeLayout
        panelCinema = rootView.findViewById(R.id.panelCinema) as RelativeLayout
        panelFood = rootView.findViewById(R.id.panelFood) as RelativeLayout
        panelBrand = rootView.findViewById(R.id.panelBrand) as RelativeLayout
        panelLeisure = rootView.findViewById(R.id.panelLeisure) as RelativeLayout
        panelWardrobe = rootView.findViewById(R.id.panelWardrobe) as RelativeLayout
        panelCountries = rootView.findViewById(R.id.panelCountries) as RelativeLayout
        panelMusic = rootView.findViewById(R.id.panelMusic) as RelativeLayout
        panelBloggers = rootView.findViewById(R.id.panelBloggers) as RelativeLayout
        panelAct = rootView.findViewById(R.id.panelAct) as RelativeLayout
        panelLotr = rootView.findViewById(R.id.panelLotr) as RelativeLayout
        panelGot = rootView.findViewById(R.id.panelGot) as RelativeLayout
        panelSwars = rootView.findViewById(R.id.panelSwars) as RelativeLayout
        panelMobileGames = rootView.findViewById(R.id.panelMobileGames) as RelativeLayout
        panelVideoGames = rootView.findViewById(R.id.panelVideoGames) as RelativeLayout
        panelComic = rootView.findViewById(R.id.panelComic) as RelativeLayout
        panelWrestlers = rootView.findViewById(R.id.panelWrestlers) as RelativeLayout
        panelTvShows = rootView.findViewById(R.id.panelTvShows) as RelativeLayout
        panelTikTok = rootView.findViewById(R.id.panelTikTok) as RelativeLayout
        panelBodyParts = rootView.findViewById(R.id.panelBodyParts) as RelativeLayout
        panelCars = rootView.findViewById(R.id.panelCars) as RelativeLayout
        panelFootball = rootView.findViewById(R.id.panelFootball) as RelativeLayout
        panelPlants = rootView.findViewById(R.id.panelPlants) as RelativeLayout
        // Any touch on the scroll area closes the minutes menu. Returning false leaves the event
        // unconsumed, so the ScrollView still scrolls.
        rootView.findViewById<ScrollView>(R.id.scrollView).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                hideMinutesMenu()
                return false
            }
        })
        iv1minutes = rootView.findViewById<ImageView>(R.id.iv1minutes)
        iv2minutes = rootView.findViewById<ImageView>(R.id.iv2minutes)
        iv3minutes = rootView.findViewById<ImageView>(R.id.iv3minutes)
        ll1Minutes = rootView.findViewById<LinearLayout>(R.id.ll1Minutes)
        ll2Minutes = rootView.findViewById<LinearLayout>(R.id.ll2Minutes)
        ll3Minutes = rootView.findViewById<LinearLayout>(R.id.ll3Minutes)
        // commit() writes synchronously, so a later showMinutesMenu reads the new value at once.
        // If getsPref() returns null, the ?. chain skips the write but the menu still closes.
        ll1Minutes.setOnClickListener { v ->
            val prefs = (MainActivity.activity as MainActivity).getsPref()
            prefs?.edit()?.putInt("MINUTES_KEY", 1)?.commit()
            hideMinutesMenu()
        }
        ll2Minutes.setOnClickListener { view ->
            val prefs = (MainActivity.activity as MainActivity).getsPref()
            prefs?.edit()?.putInt("MINUTES_KEY", 2)?.commit()
            hideMinutesMenu()
        }
        ll3Minutes.setOnClickListener { view ->
            val prefs = (requireActivity() as MainActivity).getsPref()
            prefs?.edit()?.putInt("MINUTES_KEY", 3)?.commit()
            hideMinutesMenu()
        }
        // llminutes and ivTimer must be bound before the hideMinutesMenu call further down, which
        // reads both lateinit fields.
        llminutes = rootView.findViewById<LinearLayout>(R.id.llminutes)
        ivTimer = rootView.findViewById<ImageView>(R.id.ivTimer)
        // Opening the menu also redraws its radio icons from the stored minutes.
        ivTimer.setOnClickListener { v -> showMinutesMenu() }
        dialog = rootView.findViewById<RelativeLayout>(R.id.dialog)
        greyOutForDialog = rootView.findViewById<RelativeLayout>(R.id.greyOutForDialog)
        ivBack = rootView.findViewById<ImageView>(R.id.ivBack)
        ivStart = rootView.findViewById<ImageView>(R.id.ivStart)
        rlStart = rootView.findViewById<RelativeLayout>(R.id.rlStart)
        ivDialog = rootView.findViewById<ImageView>(R.id.ivDialog)
        // Both fonts are loaded from assets on every onCreateView. createFromAsset throws if a
        // file is missing, in which case no view is returned.
        val typeface = Typeface.createFromAsset(requireActivity().assets, "fonts/Uni Sans Heavy.otf")
        val condensedTypeface = Typeface.createFromAsset(requireActivity().assets, "fonts/RobotoCondensed-Bold.ttf")
        (rootView.findViewById(R.id.tvPotter) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvPersona) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvLitHeroes) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvInventions) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvDevices) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvMult) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvMime) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvSounds) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvSoon) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvAnimals) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvActivities) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvCelebreties) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvFood) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvCinema) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvBrands) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvLeisure) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvWardrobe) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvCountries) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvMusic) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvBloggers) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvActs) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvSwars) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvGot) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvLotr) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvComic) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvTikTok) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvTvShows) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvVideoGames) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvMobileGames) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvWrestlers) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tv1minute) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tv2minute) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tv3minute) as TextView).typeface = typeface
        (rootView.findViewById(R.id.tvDivideSponsored) as TextView).typeface = typeface
        // The label is bound here, before processAdRemovalButton hides it.
        tvInAppLabel = rootView.findViewById<TextView>(R.id.tvInAppLabel)
        tvInAppLabel?.typeface = typeface
        // Runs after llminutes and ivTimer are bound above, so the lobby always starts with the
        // menu closed and the timer icon shown.
        hideMinutesMenu()
        tvDialogHeader = rootView.findViewById<TextView>(R.id.tvDialogHeader)
        tvDialogDescription = rootView.findViewById<TextView>(R.id.tvDialogDescription)
        tvSpecialCondition = rootView.findViewById<TextView>(R.id.tvSpecialCondition)
        // Header and condition text use the heavy font; the description uses the condensed one.
        tvDialogHeader.typeface = typeface
        tvDialogDescription.typeface = condensedTypeface
        tvSpecialCondition.typeface = typeface
        // Notifies MainActivity once the lobby views exist and before the ad-removal button is
        // configured.
        MainActivity.onLobbyLoaded()
        inApp = rootView.findViewById<ImageView>(R.id.inApp)
        // Must follow the binding of inApp on the previous line, because processAdRemovalButton
        // reads that lateinit field.
        processAdRemovalButton()
        MainActivity.showBanner()
        // Hides the minutes menu, then asks the activity to start the ad-removal purchase.
        // RemoteException and SendIntentException are only printed, so a failed start leaves the
        // lobby unchanged.
        inApp.setOnClickListener { view ->
            hideMinutesMenu()
            try {
                (getActivity() as MainActivity?)!!.purchaseAddRemoval()
            } catch (e: RemoteException) {
                e.printStackTrace()
            } catch (e: IntentSender.SendIntentException) {
                e.printStackTrace()
            }
        }
        // Every panel first closes the minutes menu, then opens the intro card with its fixed key
        // and localized texts. For example, panelAct passes key 15, which getImageForDialog maps
        // to image_card_act and getBackgroundForDialog to bg_dialog_mime.
        panelAct.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(15, resources.getString(R.string.what_doing), resources.getString(R.string.what_doing_description))
        }
        panelLitHeroes.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(26, resources.getString(R.string.lit_heroes), resources.getString(R.string.lit_heroes_description))
        }

        panelInventions.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(28, resources.getString(R.string.inventions), resources.getString(R.string.inventions_description))
        }
        panelKpop.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(34, resources.getString(R.string.kpop), resources.getString(R.string.kpop_description))
        }
        panelDevices.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(27, resources.getString(R.string.devices), resources.getString(R.string.devices_description))
        }

        panelPersona.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(25, resources.getString(R.string.persona), resources.getString(R.string.persona_description))
        }

        panelPotter.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(24, resources.getString(R.string.potter), resources.getString(R.string.potter_description))
        }

        panelSwars.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(18, resources.getString(R.string.s_wars), resources.getString(R.string.s_wars_description))
        }
        panelGot.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(16, resources.getString(R.string.got), resources.getString(R.string.got_description))
        }
        panelLotr.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(17, resources.getString(R.string.lotr), resources.getString(R.string.lotr_description))
        }
        panelComic.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(23, resources.getString(R.string.comic), resources.getString(R.string.comic_description))
        }
        panelTvShows.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(19, resources.getString(R.string.tv_shows), resources.getString(R.string.tv_shows_description))
        }
        panelTikTok?.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(29, resources.getString(R.string.tiktok), resources.getString(R.string.tiktok_description))
        }
        panelVideoGames.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(21, resources.getString(R.string.video_games), resources.getString(R.string.video_games_description))
        }
        panelMobileGames.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(20, resources.getString(R.string.mobile_games), resources.getString(R.string.mobile_games_description))
        }
        panelWrestlers.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(22, resources.getString(R.string.wrestlers), resources.getString(R.string.wrestling_description))
        }
        panelCartoon.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(1, resources.getString(R.string.anim_heroes), resources.getString(R.string.mult_description))
        }
        panelMime.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(2, resources.getString(R.string.pantomime), resources.getString(R.string.pantomime_description))
        }
        panelActivities.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(5, resources.getString(R.string.activities), resources.getString(R.string.activities_description))
        }
        panelCelebreties.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(6, resources.getString(R.string.celebreties), resources.getString(R.string.celebreties_description))
        }
        panelSounds.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(3, resources.getString(R.string.sounds), resources.getString(R.string.sounds_description))
        }
        panelAnimals.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(4, resources.getString(R.string.animals), resources.getString(R.string.animals_description))
        }
        panelBrand.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(7, resources.getString(R.string.brands), resources.getString(R.string.brands_description))
        }
        panelWardrobe.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(8, resources.getString(R.string.wardrobe), resources.getString(R.string.wardrobe_description))
        }
        panelCountries.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(9, resources.getString(R.string.countries), resources.getString(R.string.countries_description))
        }
        panelFood.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(10, resources.getString(R.string.food), resources.getString(R.string.food_description))
        }
        panelLeisure.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(11, resources.getString(R.string.leisure), resources.getString(R.string.leisure_description))
        }
        panelCinema.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(12, resources.getString(R.string.cinema), resources.getString(R.string.cinema_description))
        }
        panelMusic.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(13, resources.getString(R.string.music), resources.getString(R.string.music_description))
        }
        panelBloggers.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(14, resources.getString(R.string.videoblogger), resources.getString(R.string.videoblogger_description))
        }
        // Keys 30 to 33 belong to the four panels kept in nullable fields, which is why these
        // calls use ?.
        panelBodyParts?.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(30, resources.getString(R.string.body_parts), resources.getString(R.string.body_parts_description))
        }
        panelPlants?.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(33, resources.getString(R.string.plants), resources.getString(R.string.plants_description))
        }
        panelCars?.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(31, resources.getString(R.string.cars), resources.getString(R.string.cars_description))

        }
        panelFootball?.setOnClickListener { view ->
            hideMinutesMenu()
            createIntroDialog(32, resources.getString(R.string.football), resources.getString(R.string.football_description))
        }

        return rootView
    }

    /**
     * Checks whether the package named below is installed. getApplicationInfo throws
     * NameNotFoundException when it is not, and the catch turns that into false. When the lookup
     * succeeds and the stored isSashainstalled flag is true, a "used to play" analytics event is
     * sent before the getter reports true.
     */
    val isSashaInstalled: Boolean
        get() {
            var alreadyInstalled = false
            try {
                // MainActivity.activity is a static reference. A null there makes !! throw a
                // NullPointerException, which the NameNotFoundException catch below does not
                // handle.
                val activity = MainActivity.activity!!
                val pm = activity.getPackageManager()
                pm.getApplicationInfo("ru.eyescream.audiolitera", 0)
                if (MainActivity.sPref?.getBoolean("isSashainstalled", false) == true) {
                    if (MainActivity.sPref?.getBoolean("isSashainstalled", false) != true) {
                        if (System.currentTimeMillis() > (MainActivity.sPref?.getLong("sashaExpired", 0L)
                                        ?: 0L)) {
                            MainActivity.sendAnalyticsEvent("Sasha install", "expired")
                            MainActivity.sPref?.edit()?.putBoolean("isSashainstalled", false)?.commit()
                            return false
                        }
                    }
                    MainActivity.sendAnalyticsEvent("Sasha install", "used to play")
                }
                alreadyInstalled = true
            } catch (e: PackageManager.NameNotFoundException) {
                // the package is not installed
                alreadyInstalled = false
            }

            return alreadyInstalled
        }

    /**
     * Opens the intro card for a category key. It records the key, shows and animates the overlay
     * and card, fills the text and artwork, and rebinds the start and back listeners so they
     * capture this call's key.
     */
    fun createIntroDialog(key: Int, header: String, message: String) {
        // Stored before anything else so getKeyForPlay reflects this category even while the card
        // is animating in.
        keyForPlay = key
        isDialogShown = true
        greyOutForDialog.visibility = View.VISIBLE
        tvSpecialCondition.visibility = View.GONE
        // Animations are loaded anew on each open; the overlay and the card start theirs together.
        val dialogIn = AnimationUtils.loadAnimation(requireActivity(), R.anim.dialog_in)
        val dialogGreyIn = AnimationUtils.loadAnimation(requireActivity(), R.anim.dialog_grey_in)
        greyOutForDialog.startAnimation(dialogGreyIn)
        dialog.startAnimation(dialogIn)
        tvDialogHeader.text = header
        tvDialogDescription.text = message
        // Both drawables are looked up by the same key. For example, key 16 gives image_card_got
        // on a bg_dialog_got background.
        ivDialog?.setImageDrawable(getImageForDialog(key))
        dialog.setBackgroundDrawable(getBackgroundForDialog(key))
        info = null
        // && binds tighter than ||, so this matches keys 7, 12, 14, 28 and the range 16 to 25. For
        // example, key 20 passes and key 26 does not; the getter's result is not stored.
        if (key == 7 || key == 12 || key == 14 || key == 28 || key >= 16 && key <= 25) {
            if (!MainActivity.isPaid()) {
                isSashaInstalled
            }
        }
        // The icon and the tag are set together. The start listener branches on the tag, which is
        // set to ic_btn_start here, so a tap reaches the else branch and calls
        // MainActivity.openGame(key).
        ivStart?.setImageDrawable(requireActivity().resources.getDrawable(R.drawable.ic_btn_start))
        rlStart.tag = R.drawable.ic_btn_start
        // This listener is replaced on every open and captures this call's key, so the start
        // button always acts on the category shown last.
        rlStart.setOnClickListener { v ->
            Log.d("MyLog", "START_DESTROY")
            // A missing or non-Int tag makes the cast throw. The exception is swallowed and
            // dialogAction stays 0, which matches no drawable id and falls into the else branch.
            var dialogAction = 0
            try {
                dialogAction = v.tag as Int
            } catch (e: Exception) {
            }
            when (dialogAction) {
                // isSashaNeedToInstall returns false, so the video tag leads to showVideoAds(key).
                R.drawable.ic_btn_video -> if (isSashaNeedToInstall) {
                    showInstallAlert(key)
                } else {
                    showVideoAds(key)
                }
                // The card is dismissed before the purchase starts. The SKU comes from
                // PurchaseInfo.getSkuByReqId on info's request_id, and any exception in this block
                // shows the purchase_failed toast instead.
                R.drawable.ic_btn_buy -> {
                    dismissDialog()
                    try {
                        MainActivity.purchaseInApp(PurchaseInfo.getSkuByReqId(info!!.request_id))
                        MainActivity.sendAnalyticsEvent("Buy category", "Proceeded to buy " + info!!.request_id)
                    } catch (e: Exception) {
                        Toast.makeText(requireActivity(), requireActivity().resources.getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show()
                    }

                }
                else -> {
                    // Any tag other than video or buy, including the start tag and the fallback 0,
                    // opens the game for this key.
                    MainActivity.openGame(key)
                }
            }
        }
        // Reads its own tag the same way as the start listener. The video and buy tags each log a
        // cancel event; every tap then dismisses the card.
        ivBack.setOnClickListener { v ->
            var btnAction = 0
            try {
                btnAction = v.tag as Int
            } catch (e: Exception) {
            }
            if (btnAction == R.drawable.ic_btn_video) {
                MainActivity.sendAnalyticsEvent("Sponsored video.", "Canceled")
            }
            if (btnAction == R.drawable.ic_btn_buy) {
                MainActivity.sendAnalyticsEvent("Buy category", "Canceled")
            }
            dismissDialog()
        }
    }

    /**
     * Puts an ad in front of the game in three steps. If a rewarded video is loaded, it is shown
     * and the game opens when it finishes. Otherwise, if an interstitial is loaded, it is shown
     * with a listener that opens the game. Otherwise the game opens at once.
     */
    fun showVideoAds(key: Int) {
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            MainActivity.sendAnalyticsEvent("Sponsored video.", "Started")
            Appodeal.show(requireActivity(), Appodeal.REWARDED_VIDEO)
            // Only onRewardedVideoFinished starts the game. Load or show failures toast
            // sponsored_video_failed_to_load and dismiss the card. A close without the finished
            // callback does nothing, so the card stays open.
            Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks {
                override fun onRewardedVideoLoaded(b: Boolean) {
                }

                override fun onRewardedVideoFailedToLoad() {
                    Toast.makeText(getActivity() as Context, getActivity()!!.resources.getString(R.string.sponsored_video_failed_to_load), Toast.LENGTH_LONG).show()
                    dismissDialog()
                }

                override fun onRewardedVideoShowFailed() {
                    Toast.makeText(getActivity() as Context, getActivity()!!.resources.getString(R.string.sponsored_video_failed_to_load), Toast.LENGTH_LONG).show()
                    dismissDialog()
                }

                override fun onRewardedVideoShown() {

                }

                // The reward amount and name are ignored; finishing the video is enough to open
                // the game for this key.
                override fun onRewardedVideoFinished(amount: Double, name: String) {
                    MainActivity.openGame(key)
                }

                override fun onRewardedVideoClosed(b: Boolean) {
                }


                override fun onRewardedVideoExpired() {}
                override fun onRewardedVideoClicked() {}
            })

        } else if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            // Stored on MainActivity before the interstitial is shown; its go() opens the game
            // with the key captured here.
            MainActivity.videoSubstListener = object : OnVideoSubstListener {
                override fun go() {
                    Log.d("MyLog", "go after interstitital")
                    MainActivity.openGame(key)
                }
            }
            Log.d("MyLog", "show interstitital instead reward")
            MainActivity.showFullScreenBanner()
        } else
            MainActivity.openGame(key)
    }

    /**
     * Builds and shows an AlertDialog from the sasha_install layout, with three HTML-formatted
     * string resources. The positive button opens the store page of the package and closes both
     * the card and the alert. The negative button logs a decline, falls back to showVideoAds(key),
     * and closes only the alert.
     */
    fun showInstallAlert(key: Int) {
        val builder = AlertDialog.Builder(requireContext())
        val activity = MainActivity.activity!!
        val dialogView = activity.layoutInflater.inflate(R.layout.sasha_install, null)
        val tvAdvert = dialogView.findViewById(R.id.tvAdvert) as TextView
        // Html.fromHtml turns markup in the string resource into styled text for the TextView.
        tvAdvert.text = Html.fromHtml(MainActivity.activity!!.resources.getString(R.string.install_sasha))
        val tvAdvert2 = dialogView.findViewById(R.id.tvAdvert2) as TextView
        tvAdvert2.text = Html.fromHtml(MainActivity.activity!!.resources.getString(R.string.install_sasha_2))
        val tvAdvert3 = dialogView.findViewById(R.id.tvAdvert3) as TextView
        tvAdvert3.text = Html.fromHtml(MainActivity.activity!!.resources.getString(R.string.install_sasha_3))

        builder.setView(dialogView)
        // The button labels are literal strings, not string resources.
        builder.setPositiveButton("Установить") { dialog, id ->
            MainActivity.sendAnalyticsEvent("Sasha install", "opened google play")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=ru.eyescream.audiolitera")
            MainActivity.activity!!.startActivity(intent)
            dismissDialog()
            if (alertDialog != null) alertDialog!!.dismiss()
        }
        builder.setNegativeButton("Смотреть видео") { dialog, id ->
            MainActivity.sendAnalyticsEvent("Sasha install", "declined")
            showVideoAds(key)
            if (alertDialog != null) alertDialog!!.dismiss()
        }
        // Kept in alertDialog so the button lambdas above can dismiss it after they have run.
        alertDialog = builder.create()
        if (alertDialog != null)
            alertDialog!!.show()
    }

    /**
     * Closes the card after a 300 ms delay, using a Handler on the calling thread's looper.
     * isDialogShown stays true until then, so isDialogOpen still reports true during that delay.
     */
    fun dismissDialog() {
        Handler().postDelayed({
            // Skipped if the fragment is no longer attached, because the animations need a
            // Context. In that case isDialogShown is left true.
            if (getActivity() != null) {
                val dialogOut = AnimationUtils.loadAnimation(getActivity() as Context, R.anim.dialog_out)
                val dialogGreyOut = AnimationUtils.loadAnimation(getActivity() as Context, R.anim.dialog_grey_out)
                greyOutForDialog.startAnimation(dialogGreyOut)
                dialog.startAnimation(dialogOut)
                isDialogShown = false
                // The overlay is set GONE right after its fade-out starts; the card's own
                // visibility is not changed here.
                greyOutForDialog.visibility = View.GONE
            }
        }, 300)
    }

    /**
     * Always false, so the video branch of the start listener never opens showInstallAlert.
     */
    val isSashaNeedToInstall: Boolean
        get() {
            return false
        }

    /**
     * Reflects isDialogShown, including the 300 ms in which dismissDialog has been called but has
     * not yet run.
     */
    fun isDialogOpen(): Boolean {
        return isDialogShown
    }

    /**
     * Maps a key to one of a few shared backgrounds, and many keys reuse one. For example, 1, 8,
     * 21, 24 and 32 all get bg_dialog_mult; any key outside 1 to 34, such as the initial -1, gets
     * bg_dialog_mime.
     */
    private fun getBackgroundForDialog(key: Int): Drawable {
        return when (key) {
            1 -> resources.getDrawable(R.drawable.bg_dialog_mult)
            2 -> resources.getDrawable(R.drawable.bg_dialog_mime)
            3 -> resources.getDrawable(R.drawable.bg_dialog_sounds)
            4 -> resources.getDrawable(R.drawable.bg_dialog_animals)
            5 -> resources.getDrawable(R.drawable.bg_dialog_activities)
            6 -> resources.getDrawable(R.drawable.bg_dialog_celebrities)
            7 -> resources.getDrawable(R.drawable.bg_dialog_celebrities)
            8 -> resources.getDrawable(R.drawable.bg_dialog_mult)
            9 -> resources.getDrawable(R.drawable.bg_dialog_mime)
            10 -> resources.getDrawable(R.drawable.bg_dialog_mime)
            11 -> resources.getDrawable(R.drawable.bg_dialog_animals)
            12 -> resources.getDrawable(R.drawable.bg_dialog_animals)
            13 -> resources.getDrawable(R.drawable.bg_dialog_activities)
            14 -> resources.getDrawable(R.drawable.bg_dialog_sounds)
            15 -> resources.getDrawable(R.drawable.bg_dialog_mime)
            16 -> resources.getDrawable(R.drawable.bg_dialog_got)
            17 -> resources.getDrawable(R.drawable.bg_dialog_animals)
            18 -> resources.getDrawable(R.drawable.bg_dialog_sw)
            19 -> resources.getDrawable(R.drawable.bg_dialog_animals)
            20 -> resources.getDrawable(R.drawable.bg_dialog_celebrities)
            21 -> resources.getDrawable(R.drawable.bg_dialog_mult)
            22 -> resources.getDrawable(R.drawable.bg_dialog_celebrities)
            23 -> resources.getDrawable(R.drawable.bg_dialog_activities)
            24 -> resources.getDrawable(R.drawable.bg_dialog_mult)
            25 -> resources.getDrawable(R.drawable.bg_dialog_celebrities)
            26 -> resources.getDrawable(R.drawable.bg_dialog_animals)
            27 -> resources.getDrawable(R.drawable.bg_dialog_celebrities)
            28 -> resources.getDrawable(R.drawable.bg_dialog_sounds)
            29 -> resources.getDrawable(R.drawable.bg_dialog_celebrities)
            30 -> resources.getDrawable(R.drawable.bg_dialog_animals)
            // Branch order does not matter here, since each key constant appears only once.
            33 -> resources.getDrawable(R.drawable.bg_dialog_celebrities)
            31 -> resources.getDrawable(R.drawable.bg_dialog_activities)
            32 -> resources.getDrawable(R.drawable.bg_dialog_mult)
            34 -> resources.getDrawable(R.drawable.bg_dialog_sw)
            else -> resources.getDrawable(R.drawable.bg_dialog_mime)
        }
    }

    /**
     * Gives each key from 1 to 34 its own card illustration; any other key falls back to
     * image_card_mime, the same picture as key 2.
     */
    private fun getImageForDialog(key: Int): Drawable {
        return when (key) {
            1 -> resources.getDrawable(R.drawable.image_card_mult)
            2 -> resources.getDrawable(R.drawable.image_card_mime)
            3 -> resources.getDrawable(R.drawable.image_card_sounds)
            4 -> resources.getDrawable(R.drawable.image_card_animals)
            5 -> resources.getDrawable(R.drawable.image_card_activities)
            6 -> resources.getDrawable(R.drawable.image_card_celebrities)
            7 -> resources.getDrawable(R.drawable.image_card_brands)
            8 -> resources.getDrawable(R.drawable.image_card_clothing)
            9 -> resources.getDrawable(R.drawable.image_card_countries)
            10 -> resources.getDrawable(R.drawable.image_card_food)
            11 -> resources.getDrawable(R.drawable.image_card_leisure)
            12 -> resources.getDrawable(R.drawable.image_card_movies)
            13 -> resources.getDrawable(R.drawable.image_card_music)
            14 -> resources.getDrawable(R.drawable.image_card_youtubers)
            15 -> resources.getDrawable(R.drawable.image_card_act)
            16 -> resources.getDrawable(R.drawable.image_card_got)
            17 -> resources.getDrawable(R.drawable.image_card_lotr)
            18 -> resources.getDrawable(R.drawable.image_card_sw)
            19 -> resources.getDrawable(R.drawable.image_card_tv_shows)
            20 -> resources.getDrawable(R.drawable.image_card_mobile_games)
            21 -> resources.getDrawable(R.drawable.image_card_video_games)
            22 -> resources.getDrawable(R.drawable.image_card_wrestlers)
            23 -> resources.getDrawable(R.drawable.image_card_comic)
            24 -> resources.getDrawable(R.drawable.image_card_potter)
            25 -> resources.getDrawable(R.drawable.image_card_personalities)
            26 -> resources.getDrawable(R.drawable.image_card_lit_heroes)
            27 -> resources.getDrawable(R.drawable.image_card_devices)
            28 -> resources.getDrawable(R.drawable.image_card_inventions)
            29 -> resources.getDrawable(R.drawable.image_card_tiktok)
            30 -> resources.getDrawable(R.drawable.image_card_body_parts)
            31 -> resources.getDrawable(R.drawable.image_card_cars)
            32 -> resources.getDrawable(R.drawable.image_card_footballers)
            33 -> resources.getDrawable(R.drawable.image_card_plants)
            34 -> resources.getDrawable(R.drawable.image_card_kpop)
            else -> resources.getDrawable(R.drawable.image_card_mime)
        }
    }

    /**
     * Returns -1 before any intro card has opened.
     */
    fun getKeyForPlay(): Int {
        return keyForPlay
    }

    /**
     * Both the button and its label are made INVISIBLE, so they keep their layout space. The
     * button stays enabled only while MainActivity.isPaid() is false.
     */
    fun processAdRemovalButton() {
        inApp.visibility = View.INVISIBLE
        tvInAppLabel?.visibility = View.INVISIBLE
        if (inApp != null)
            inApp.setEnabled(!MainActivity.isPaid())
    }

    /**
     * Idempotent: calling it when the menu is already closed changes nothing visible, so every
     * click handler can call it unconditionally.
     */
    private fun hideMinutesMenu() {
        llminutes.visibility = View.GONE
        ivTimer.visibility = View.VISIBLE
    }

    /**
     * Opens the menu and marks the stored play time. When the key is absent or prefs is null, the
     * value defaults to 1. A stored value other than 1, 2 or 3 leaves all three icons unchecked.
     */
    private fun showMinutesMenu() {
        llminutes.visibility = View.VISIBLE
        ivTimer.visibility = View.GONE
        val prefs = (requireActivity() as MainActivity).getsPref()
        val playTime = prefs?.getInt("MINUTES_KEY", 1) ?: 1
        iv1minutes.setImageDrawable(requireActivity().resources.getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp))
        iv2minutes.setImageDrawable(requireActivity().resources.getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp))
        iv3minutes.setImageDrawable(requireActivity().resources.getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp))
        when (playTime) {
            3 -> iv3minutes.setImageDrawable(requireActivity().resources.getDrawable(R.drawable.ic_radio_button_checked_white_24dp))
            2 -> iv2minutes.setImageDrawable(requireActivity().resources.getDrawable(R.drawable.ic_radio_button_checked_white_24dp))
            1 -> iv1minutes.setImageDrawable(requireActivity().resources.getDrawable(R.drawable.ic_radio_button_checked_white_24dp))
        }
    }

    /**
     * newInstance takes no arguments and only constructs the fragment, so nothing is passed
     * through an arguments Bundle.
     */
    companion object {

        fun newInstance(): LobbyFragment {
            return LobbyFragment()
        }
    }
}
