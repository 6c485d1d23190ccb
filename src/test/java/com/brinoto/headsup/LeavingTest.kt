/*
 * Tests what happens when the player leaves the game with Back. Each call to startAndPressBack
 * builds a fresh MainActivity and presses Back, and exits are counted across those instances
 * within one test. The first two exits finish at once. The third keeps the activity open behind a
 * rating AlertDialog. "Later" finishes and sets the stored "watched" count to 0. "Rate" opens the
 * store page and finishes, and after that no further exit shows the dialog.
 */
package com.brinoto.headsup

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LeavingTest {

    /**
     * Drains the main looper after Back so that anything posted by the press, such as showing the
     * dialog or finishing, has run before the caller asserts.
     */
    private fun startAndPressBack(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /**
     * Throws if no dialog has been shown or if the latest one is not an AlertDialog.
     */
    private fun rateDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun thirdExitAsksForRatingAndLaterResetsTheCount() {
        assertTrue(startAndPressBack().isFinishing)
        assertTrue(startAndPressBack().isFinishing)
        // No dialog appears for the first two exits.
        assertNull(ShadowDialog.getLatestDialog())

        val main = startAndPressBack()
        assertFalse(main.isFinishing)
        assertTrue(rateDialog().isShowing)

        rateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
        // The default of -1 makes a missing key fail the check instead of passing it.
        assertEquals(0, MainActivity.sPref!!.getInt("watched", -1))
    }

    @Test
    fun rateOpensTheStorePageAndIsRemembered() {
        // Two plain exits come first, so the third one prompts.
        repeat(2) { startAndPressBack() }
        val main = startAndPressBack()
        rateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.brinoto.headsup"), store.data)
        assertTrue(main.isFinishing)

        // Counts the dialogs shown so far, so that a later exit can be shown to add none once
        // rating has been chosen.
        val dialogs = ShadowDialog.getShownDialogs().size
        assertTrue(startAndPressBack().isFinishing)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }
}
