package com.brinoto.headsup

import com.brinoto.headsup.TestApp.click
import com.brinoto.headsup.TestApp.idle
import com.brinoto.headsup.TestApp.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResultsTest {

    /** From the lobby: a round left to run out, which opens the results. */
    private fun playToResults(main: MainActivity) {
        TestApp.startRound(main, R.id.panelCartoon)
        TestApp.idleUntil(62000) { shown(main) is GameResultsFragment }
    }

    @Test
    fun shareWithoutVideoToastsAndHomeOrBackReturnToTheLobby() {
        val main = TestApp.start()
        playToResults(main)
        assertFalse(File(A.getRawGameVideoPath(main)).exists()) // Robolectric's recorder writes no video
        for (share in intArrayOf(R.id.llShare, R.id.llTikTok)) {
            ShadowToast.reset()
            click(main, share)
            assertEquals(main.getString(R.string.no_video_sorry), ShadowToast.getTextOfLatestToast())
        }

        click(main, R.id.llHome)
        assertTrue(shown(main) is LobbyFragment)

        playToResults(main)
        main.onBackPressed()
        idle(0)
        assertTrue(shown(main) is LobbyFragment)
        assertFalse(main.isFinishing)
    }
}
