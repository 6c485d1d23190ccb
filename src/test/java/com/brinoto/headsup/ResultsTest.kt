/*
 * Tests the results screen, which is reached by letting a round run out. With no recorded video
 * file, both share buttons show the same toast. Home and Back each return to the lobby without
 * finishing the activity. The video test has every media source report 2000 ms. It pauses and
 * resumes the fragment, then drives the SurfaceView's holder callbacks by hand and checks that the
 * MediaPlayer is created, released and created again as the surface comes and goes.
 */
package com.brinoto.headsup

import android.view.SurfaceView
import androidx.lifecycle.Lifecycle
import com.brinoto.headsup.TestApp.click
import com.brinoto.headsup.TestApp.find
import com.brinoto.headsup.TestApp.idle
import com.brinoto.headsup.TestApp.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResultsTest {

    /** From the lobby: a round left to run out, which opens the results. */
    private fun playToResults(main: MainActivity) {
        TestApp.startRound(main, R.id.panelCartoon)
        // 62 s leaves room for the one-minute round plus a margin before the results fragment
        // appears. idleUntil fails if it does not appear in time.
        TestApp.idleUntil(62000) { shown(main) is GameResultsFragment }
    }

    @Test
    fun shareWithoutVideoToastsAndHomeOrBackReturnToTheLobby() {
        val main = TestApp.start()
        playToResults(main)
        assertFalse(File(AppConstants.getRawGameVideoPath(main)).exists()) // Robolectric's recorder writes no video
        for (share in intArrayOf(R.id.llShare, R.id.llTikTok)) {
            // Clearing the toasts makes the check read this click's toast rather than the one from
            // the previous pass.
            ShadowToast.reset()
            click(main, share)
            assertEquals(main.getString(R.string.no_video_sorry), ShadowToast.getTextOfLatestToast())
        }

        click(main, R.id.llHome)
        assertTrue(shown(main) is LobbyFragment)

        // A second round from the lobby, left this time with Back instead of Home.
        playToResults(main)
        main.onBackPressed()
        idle(0)
        assertTrue(shown(main) is LobbyFragment)
        assertFalse(main.isFinishing)
    }

    @Test
    fun videoPlaysOnOnePlayerAfterAPauseAndAgainOnANewSurface() {
        // MediaInfo(2000, 0) gives each data source a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(2000, 0) }
        val main = TestApp.start()
        playToResults(main)
        val results = shown(main) as GameResultsFragment
        val surface = find<SurfaceView>(main, R.id.surfaceView)
        // These callbacks are registered on the shadow's fake holder. The test calls them directly
        // to stand for the surface being created and destroyed.
        val callbacks = shadowOf(surface).fakeSurfaceHolder.callbacks
        // paused and resumed, as a share sheet over the screen does
        for (state in arrayOf(Lifecycle.State.STARTED, Lifecycle.State.RESUMED))
            // Capping the lifecycle at STARTED and then at RESUMED runs onPause and onResume on
            // the results fragment.
            main.supportFragmentManager.beginTransaction().setMaxLifecycle(results, state).commitNow()
        // Fires the pre-draw listeners, as drawing a frame would.
        surface.viewTreeObserver.dispatchOnPreDraw()
        // Exactly one holder callback after the pause and resume means resuming did not register a
        // second one.
        assertEquals(1, callbacks.size)

        callbacks.forEach { it.surfaceCreated(surface.holder) }
        idle(0)
        // The non-null assertion fails if surfaceCreated did not create a player.
        val first = results.mediaPlayer!!
        assertTrue(first.isPlaying)
        // the app goes to the background and comes back: the surface is destroyed and created again
        callbacks.forEach { it.surfaceDestroyed(surface.holder) }
        // END is the MediaPlayer state after release, so destroying the surface released the first
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        callbacks.forEach { it.surfaceCreated(surface.holder) }
        idle(0)
        // A new surface brings a player that plays again.
        assertTrue(results.mediaPlayer!!.isPlaying)
    }
}
