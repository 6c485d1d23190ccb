/*
 * Tests the app's ad choices on the results screen and the purchase that turns ads off. start
 * builds MainActivity and stores a counting listener in the static videoSubstListener, so a test
 * can tell whether opening results asked for an interstitial. openResults and backToLobby call
 * MainActivity's static navigation and idle the main looper, so the fragment change is done before
 * any check. The snowyBanner cross-promotion shows on the first results screen in place of the
 * interstitial; once it has been installed or dismissed, later results ask for the interstitial.
 * Purchases reach the app through onPurchasesUpdated or onActivityResult, and only one naming
 * remove_ads with a success result sets the paid state.
 */
package com.brinoto.headsup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 8 to 10: the ads the app asks for, the cross-promotion banner and the remove-ads purchase. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {

    /**
     * Counts calls to the listener's go. JUnit makes a new instance for each test, so the count
     * starts at zero every time.
     */
    private var interstitialsAsked = 0

    /** Starts the app; an interstitial the app asks for fails to show here and reaches this counter. */
    private fun start(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The listener is set after the activity's setup, so this counter replaces whatever was
        // stored during creation.
        MainActivity.videoSubstListener = object : OnVideoSubstListener {
            override fun go() { interstitialsAsked++ }
        }
        return main
    }

    private fun openResults() {
        // An empty results list is enough to open the results screen.
        MainActivity.openGameResults(ArrayList())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun backToLobby() {
        MainActivity.openLobbyFragment()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.banner() = findViewById<ImageView>(R.id.snowyBanner)

    @Test
    fun crossPromotionShowsOnceInPlaceOfTheInterstitialAndInstallOpensTheStore() {
        val main = start()
        assertEquals(View.GONE, main.banner().visibility)

        openResults()
        assertEquals(View.VISIBLE, main.banner().visibility)
        assertEquals(0, interstitialsAsked)

        // The install button opens the promoted app's store page and hides the banner.
        main.findViewById<View>(R.id.installSnowy).performClick()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.brinoto.funnyfaces"), store.data)
        assertEquals(View.GONE, main.banner().visibility)

        backToLobby()
        // On the second results screen the banner stays hidden and the interstitial is asked for
        // once, so the promotion appears only once.
        openResults()
        assertEquals(View.GONE, main.banner().visibility)
        assertEquals(1, interstitialsAsked)
    }

    @Test
    fun closeMarkHidesTheBannerAndLaterResultsShowTheInterstitial() {
        val main = start()
        openResults()
        // The cancel mark hides both the banner and its install button.
        main.findViewById<View>(R.id.cancelSnowy).performClick()
        assertEquals(View.GONE, main.banner().visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.installSnowy).visibility)

        backToLobby()
        openResults()
        assertEquals(View.GONE, main.banner().visibility)
        assertEquals(1, interstitialsAsked)
    }

    @Test
    fun unpaidAnswerFromBillingLeavesAdsOn() {
        val main = start()
        // The remove-ads button goes through billing. With no paid purchase coming back, the user
        // stays unpaid, and both the non-paid view and the banner remain.
        main.findViewById<View>(R.id.inApp).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(MainActivity.isPaid())
        // the billing connection is ended: its purchases receiver is gone
        assertTrue(shadowOf(main.application).getReceiversForIntent(Intent("com.android.vending.billing.PURCHASES_UPDATED")).isEmpty())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.non_paid_view).visibility)
        openResults()
        assertEquals(View.VISIBLE, main.banner().visibility)
    }

    @Test
    fun removeAdsPurchaseFromBillingSavesThePaidStateAndStopsAds() {
        val main = start()
        // A purchase built from JSON naming the remove_ads product. An OK update with it must set
        // the paid state, show the adds_removed toast and disable the inApp button.
        val purchase = Purchase("{\"productId\":\"com.brinoto.headsup.remove_ads\",\"purchaseState\":0," +
                "\"purchaseToken\":\"token\"}", "signature")
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        main.onPurchasesUpdated(ok, mutableListOf(purchase))

        assertTrue(MainActivity.isPaid())
        assertEquals(main.getString(R.string.adds_removed), ShadowToast.getTextOfLatestToast())
        assertFalse(main.findViewById<View>(R.id.inApp).isEnabled)
        openResults()
        assertEquals(View.GONE, main.banner().visibility)
        // Once paid, results show neither the banner nor an interstitial.
        assertEquals(0, interstitialsAsked)
        backToLobby()
        assertEquals(View.GONE, main.findViewById<View>(R.id.non_paid_view).visibility)
    }

    @Test
    fun otherOrFailedPurchasesLeaveTheUserUnpaid() {
        val main = start()
        val other = Purchase("{\"productId\":\"com.brinoto.headsup.swars\",\"purchaseToken\":\"t\"}", "s")
        val removeAds = Purchase("{\"productId\":\"com.brinoto.headsup.remove_ads\",\"purchaseToken\":\"t\"}", "s")
        // One OK update for another product and one USER_CANCELED update for remove_ads; neither
        // of them may set the paid state.
        main.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                mutableListOf(other))
        main.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(),
                mutableListOf(removeAds))
        assertFalse(MainActivity.isPaid())
    }

    @Test
    fun purchaseResultThroughOnActivityResultSavesThePaidState() {
        val main = start()
        val data = Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"com.brinoto.headsup.remove_ads\"}")
        // Request code 100 with RESULT_OK, and purchase data naming remove_ads, also sets the paid
        // state.
        shadowOf(main).callOnActivityResult(100, Activity.RESULT_OK, data)
        assertTrue(MainActivity.isPaid())
    }
}
