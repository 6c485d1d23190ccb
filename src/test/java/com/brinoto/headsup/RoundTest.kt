/*
 * Tests a single round of the game. It covers the minutes menu and the round length it sets, and a
 * whole round with its countdown, tilts, red final seconds and coloured results. It checks that
 * questions do not repeat across app restarts until the category is used up. It also covers
 * leaving a round with Back, and a tilt in the last second. Tilts are simulated by feeding
 * accelerometer or gravity readings to the registered listeners. Time advances through idle and
 * idleUntil on the main looper.
 */
package com.brinoto.headsup

import android.content.Context
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brinoto.headsup.TestApp.click
import com.brinoto.headsup.TestApp.feed
import com.brinoto.headsup.TestApp.find
import com.brinoto.headsup.TestApp.idle
import com.brinoto.headsup.TestApp.idleUntil
import com.brinoto.headsup.TestApp.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RoundTest {

    private fun question(main: MainActivity) = find<TextView>(main, R.id.tvQuestion).text.toString()

    private fun timer(main: MainActivity) = find<TextView>(main, R.id.tvTimer)

    /**
     * These are the listeners registered with the shadow SensorManager; the list being empty means
     * the game has unregistered its own.
     */
    private fun sensorListeners() =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager).listeners

    @Test
    fun minutesMenuStoresTheChoiceShowsItCheckedAndSetsTheRoundLength() {
        val main = TestApp.start()
        // options holds the radio icon for each minute count, and choices holds the clickable row
        // that picks it.
        val options = mapOf(1 to R.id.iv1minutes, 2 to R.id.iv2minutes, 3 to R.id.iv3minutes)
        val choices = mapOf(1 to R.id.ll1Minutes, 2 to R.id.ll2Minutes, 3 to R.id.ll3Minutes)
        // Each minute count is paired with the timer text shown once counting begins, one second
        // under the full length. For example, 2 minutes shows "1:59".
        for ((minutes, length) in listOf(2 to "1:59", 3 to "2:59", 1 to "0:59")) {
            click(main, R.id.ivTimer)
            click(main, choices.getValue(minutes))
            // The chosen count is stored as MINUTES_KEY in the "com.brinoto.headsUp.Pref"
            // preferences.
            assertEquals(minutes, main.getSharedPreferences("com.brinoto.headsUp.Pref", 0).getInt("MINUTES_KEY", 0))
            // Picking a row closes the menu.
            assertEquals(View.GONE, find<LinearLayout>(main, R.id.llminutes).visibility)

            click(main, R.id.ivTimer)
            assertTrue(find<LinearLayout>(main, R.id.llminutes).isShown)
            // Only the chosen option shows the checked radio icon.
            for ((m, id) in options) assertEquals(
                    if (m == minutes) R.drawable.ic_radio_button_checked_white_24dp else R.drawable.ic_radio_button_unchecked_white_24dp,
                    shadowOf(find<ImageView>(main, id).drawable).createdFromResId)

            TestApp.startRound(main, R.id.panelCartoon)
            assertEquals(length, timer(main).text.toString())
            // Back abandons the round and returns to the lobby for the next pass.
            main.onBackPressed()
            idle(0)
        }
    }

    @Test
    fun wholeRoundScoresTiltsCountsDownAndOpensResultsInColours() {
        val main = TestApp.start()
        Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK).release() // the shadow keeps the last id across tests
        TestApp.openGame(main, R.id.panelCartoon)
        // Before the phone is placed, the prompt is visible and the timer is hidden.
        assertTrue(find<LinearLayout>(main, R.id.llPlaceOnHead).isShown)
        assertEquals(View.GONE, timer(main).visibility)

        feed(Sensor.TYPE_ACCELEROMETER, 9.8f, 0f, 0f) // placed on the forehead
        // Each countdown step must appear within 1.1 s of the previous one; idleUntil polls in 100
        // ms steps.
        for (step in listOf("3", "2", "1", main.getString(R.string.go))) idleUntil(1100) { question(main) == step }
        idleUntil(1100) { timer(main).isShown }
        assertEquals("0:59", timer(main).text.toString())
        // The back camera was opened just above, so this shows that the round itself opened the
        // front camera.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId())
        val game = shown(main) as BaseGameFragment
        // The recorder writes to the same raw video path that the results screen checks.
        assertEquals(AppConstants.getRawGameVideoPath(main), game.screenVideoRecorder!!.videoFile!!.path)

        // multgeroi is the question list that the cartoon panel draws from.
        val words = main.resources.getStringArray(R.array.multgeroi).toList()
        val asked = mutableListOf(question(main))
        feed(Sensor.TYPE_ACCELEROMETER, 0f, 0f, -4f) // tilted down to the threshold: correct
        assertEquals(main.getString(R.string.answered), question(main))
        // 1600 ms covers the "answered" feedback and lets the next question appear.
        idle(1600)
        asked += question(main)
        feed(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 8.5f) // tilted up to the threshold: pass
        assertEquals(main.getString(R.string.pass), question(main))
        idle(1600)
        asked += question(main)
        assertTrue(words.containsAll(asked))
        // Three different questions mean none repeated within the round.
        assertEquals(3, asked.toSet().size)

        idleUntil(60000) { timer(main).text.toString() == "0:05" }
        // With 5 s left the timer is not yet red; it turns red at 0:04.
        assertNotEquals(main.getColor(R.color.red), timer(main).currentTextColor)
        idleUntil(1100) { timer(main).text.toString() == "0:04" }
        assertEquals(main.getColor(R.color.red), timer(main).currentTextColor)
        idleUntil(5000) { shown(main) is GameResultsFragment }
        // When the round ends, the game's sensor listeners are unregistered.
        assertTrue(sensorListeners().isEmpty())

        // Rows are added one every 500 ms in the order the questions were asked. The correct one
        // is green, the passed one yellow, and the one still showing when time ran out red.
        val rows = find<LinearLayout>(main, R.id.container)
        val colours = listOf(R.color.green, R.color.yellow, R.color.red)
        for (n in 1..3) {
            assertEquals(n, rows.childCount)
            val row = rows.getChildAt(n - 1) as TextView
            assertEquals(asked[n - 1], row.text.toString())
            assertEquals(main.getColor(colours[n - 1]), row.currentTextColor)
            idle(500)
        }
        // No fourth row follows.
        assertEquals(3, rows.childCount)
    }

    /**
     * Preferences persist across the two starts within this test, so the second start continues
     * from the questions the first one used.
     */
    @Test
    fun questionsDoNotRepeatAcrossARestartUntilTheCategoryIsUsedUp() {
        val asked = mutableListOf<String>()
        lateinit var main: MainActivity
        repeat(2) { // two starts of the app, three questions each
            main = TestApp.start()
            TestApp.startRound(main, R.id.panelCartoon)
            asked += question(main)
            // A z of -9 answers correctly and 9 passes; each is followed by 1600 ms so that the
            // next question is showing.
            for (z in floatArrayOf(-9f, 9f)) {
                feed(Sensor.TYPE_ACCELEROMETER, 0f, 0f, z)
                idle(1600)
                asked += question(main)
            }
            // Only the first start leaves its round; the second stays in play for the check below.
            if (it == 0) main.onBackPressed()
        }
        val words = main.resources.getStringArray(R.array.multgeroi).toList()
        // The six questions asked cover every word of the category.
        assertEquals(words.toSet(), asked.toSet())
        assertEquals(6, asked.size)
        // all six used: the category starts over, and the round goes on
        feed(Sensor.TYPE_ACCELEROMETER, 0f, 0f, -9f)
        idle(1600)
        // Once every word has been used, the next question still comes from the category.
        assertTrue(words.contains(question(main)))
    }

    @Test
    fun backInARoundReturnsToTheLobby() {
        val main = TestApp.start()
        TestApp.openGame(main, R.id.panelMime)
        // This test places the phone through the gravity sensor instead of the accelerometer.
        feed(Sensor.TYPE_GRAVITY, 9.8f, 0f, 0f) // placed, seen by the gravity sensor
        idleUntil { timer(main).isShown }
        val game = shown(main) as BaseGameFragment
        // The sounds are captured before Back so that they can be checked after the fragment is
        // gone.
        val sounds = with(game) { listOf(correctSound, passSound, alarmSound, clockOutSound, countDownToStartSound, goSound) }

        main.onBackPressed()
        idle(0)
        assertTrue(shown(main) is LobbyFragment)
        assertTrue(sensorListeners().isEmpty())
        // SoundPool exposes no public state, so its private mState field is read by reflection.
        for (sound in sounds) assertEquals(0, ReflectionHelpers.getField<Int>(sound!!.soundPool, "mState")) // released
        idle(60000) // the abandoned round opens no results
        assertTrue(shown(main) is LobbyFragment)
    }

    @Test
    fun aTiltInTheLastSecondIsRecordedOnceAndNoQuestionFollowsTheEnd() {
        val main = TestApp.start()
        TestApp.startRound(main, R.id.panelCartoon)
        idleUntil(60000) { timer(main).text.toString() == "0:01" }
        // This is the question on screen in the final second.
        val last = question(main)
        // The view is kept so that it can still be read after the results fragment has replaced
        // the round.
        val roundText = find<TextView>(main, R.id.tvQuestion)
        feed(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9f) // passed as time runs out
        idleUntil(2000) { shown(main) is GameResultsFragment }
        // Two more seconds give any late next-question step time to run.
        idle(2000)
        // The round's text reads game_over rather than a new question.
        assertEquals(main.getString(R.string.game_over), roundText.text.toString())
        val rows = find<LinearLayout>(main, R.id.container)
        // A single row holding that question shows that the pass was recorded once and not added
        // again as unanswered at the end.
        assertEquals(1, rows.childCount)
        assertEquals(last, (rows.getChildAt(0) as TextView).text.toString())
    }
}
