/*
 * Tests SashaActivity, a screen that promotes another app. Each opening shows one of two banners,
 * alternating between them. "Install" opens the store page of com.example.itsyou and finishes.
 * "Cancel" finishes. A user stored as paid finishes at once without a banner. MainActivity is
 * started before each test, and the paid test writes its flag through MainActivity.sPref.
 */
package com.brinoto.headsup

import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SashaActivityTest {

    @Before
    fun startApp() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun open(): SashaActivity = Robolectric.buildActivity(SashaActivity::class.java).setup().get()

    @Test
    fun bannersAlternateAndInstallOpensTheStoreAndLeaves() {
        val first = open()
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.babaSashaBanner).visibility)
        assertEquals(View.GONE, first.findViewById<View>(R.id.screenSashaBanner).visibility)

        // The second opening shows the other banner.
        val second = open()
        assertEquals(View.GONE, second.findViewById<View>(R.id.babaSashaBanner).visibility)
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.screenSashaBanner).visibility)

        second.findViewById<View>(R.id.installSasha).performClick()
        val store = shadowOf(second).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.example.itsyou"), store.data)
        assertTrue(second.isFinishing)

        // The third opening is back to the first banner, so the alternation carries on after an
        // install.
        val third = open()
        assertEquals(View.VISIBLE, third.findViewById<View>(R.id.babaSashaBanner).visibility)
        third.findViewById<View>(R.id.cancelSasha).performClick()
        assertTrue(third.isFinishing)
    }

    @Test
    fun paidUserLeavesAtOnce() {
        // commit() writes the flag synchronously, so it is stored before the screen opens.
        MainActivity.sPref!!.edit().putBoolean("paid", true).commit()
        val sasha = open()
        assertTrue(sasha.isFinishing)
        // A paid user is shown no banner.
        assertEquals(View.GONE, sasha.findViewById<View>(R.id.babaSashaBanner).visibility)
    }
}
