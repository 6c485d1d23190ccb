/*
 * Runs one timed round of a forehead guessing game: it waits until the accelerometer or gravity
 * sensor shows the phone held in place, counts down 3-2-1-go, then shows questions and scores each
 * as correct or passed from how the device is tilted. Each phase is a Runnable that re-posts
 * itself on a Handler and is stopped by its own killer flag or by fragmentKiller. The flags
 * isSetOnHead, isGameOn and isBusyWithAnswer carry state between the sensor listener and these
 * loops. When the timer reaches zero, endGame stops the recorder, releases the sounds, unregisters
 * the listener and passes the collected answers to MainActivity.
 */
package com.brinoto.headsup

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.util.ArrayList

class BaseGameFragment : Fragment() {

    var monitor: TextView? = null
    var sensorManager: SensorManager? = null

    private var tvQuestion: TextView? = null
    private var tvTimer: TextView? = null

    /**
     * Set by the sensor listener once the x reading reaches 8.7, and polled by
     * placeOnHeadRunnable; nothing here sets it back to false.
     */
    private var isSetOnHead: Boolean = false
    private var sv: SurfaceView? = null

    var screenVideoRecorder: ScreenVideoRecorder? = null

    /**
     * Each killer flag is set once its loop hands over to the next phase, so a run that is already
     * queued returns without doing anything.
     */
    var placeOnHeadRunnable: Runnable? = null
    var countdownRunnable: Runnable? = null
    var timerRunnable: Runnable? = null
    var placeRunnableKiller = false
    var countdownRunnableKiller = false
    var timerRunnableKiller = false
    /**
     * True from an answer until 1.5 s later (1000 ms feedback plus 500 ms), so a tilt that is held
     * fires one answer, not one per sensor event.
     */
    var isBusyWithAnswer = false
    /**
     * Basis for the millisecond timecodes that fillAnswer stores.
     */
    var gameStartedTime: Long = 0
    /**
     * Milliseconds left in the round, lowered by 1000 on each timer tick.
     */
    var countDownTimer: Long = 0
    var isGameOn = false
    var fragmentKiller = false
    var handler: Handler? = null
    var currentQuestion: String? = null
    var questionsManager: QuestionsManager? = null
    var answers: ArrayList<Answer> = ArrayList()
    var correctSound: SoundSample? = null
    var passSound: SoundSample? = null
    var alarmSound: SoundSample? = null
    var clockOutSound: SoundSample? = null
    var countDownToStartSound: SoundSample? = null
    var goSound: SoundSample? = null

    var tvHelp_down: TextView? = null
    var tvHelp_up: TextView? = null
    var tvPlaceOnForehead: TextView? = null
    var condensedR: Typeface? = null
    var condensedB: Typeface? = null
    var llPlaceOnHead: LinearLayout? = null
    var res: Resources? = null
    var sensor: Sensor? = null
    var gravity: Sensor? = null
    var listener: SensorEventListener? = null

    /**
     * res must be assigned before setBackground, and questionsManager needs mode from newInstance.
     * The listener is registered before setDeviceOnTheHead starts polling isSetOnHead.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_base, null)
        MainActivity.hideBanner()
        MainActivity.videoSubstListener = null
        // Makes the volume keys adjust the music stream while this screen is shown.
        requireActivity().volumeControlStream = AudioManager.STREAM_MUSIC
        // Sets MAX_TIME now; startGame reads it later when the round starts.
        getTime()
        res = requireActivity().resources
        tvHelp_down = view.findViewById<View>(R.id.tvHelp_down) as TextView
        tvHelp_up = view.findViewById<View>(R.id.tvHelp_up) as TextView
        tvPlaceOnForehead = view.findViewById<View>(R.id.tvPlaceOnForehead) as TextView

        condensedR = Typeface.createFromAsset(requireActivity().assets, "fonts/RobotoCondensed-Regular.ttf")
        condensedB = Typeface.createFromAsset(requireActivity().assets, "fonts/RobotoCondensed-Bold.ttf")

        tvHelp_down!!.typeface = condensedB
        if (tvHelp_up != null) tvHelp_up!!.typeface = condensedB
        if (tvPlaceOnForehead != null) tvPlaceOnForehead!!.typeface = condensedR

        llPlaceOnHead = view.findViewById<View>(R.id.llPlaceOnHead) as LinearLayout

        questionsManager = QuestionsManager(mode)
        setBackground(view)

        monitor = view.findViewById<View>(R.id.textView1) as TextView

        correctSound = SoundSample(SoundSample.CORRECT)
        passSound = SoundSample(SoundSample.PASS)
        alarmSound = SoundSample(SoundSample.ALARM)
        clockOutSound = SoundSample(SoundSample.CLOCK_OUT)
        countDownToStartSound = SoundSample(SoundSample.COUNTDOWN_TO_START)
        goSound = SoundSample(SoundSample.GO)

        sensorManager = requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Both sensors feed the same listener, which branches on event.sensor.type.
        sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        gravity = sensorManager!!.getDefaultSensor(Sensor.TYPE_GRAVITY)

        listener = object : SensorEventListener {
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

            }

            override fun onSensorChanged(event: SensorEvent) {
                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    // Shows the raw x, y and z readings on the monitor view.
                    monitor!!.text = "0 = " + event.values[0] + " 1 = " + event.values[1] + " 2 = " + event.values[2]
                    // An x reading of at least 8.7 counts as the phone being on the forehead; the
                    // gravity branch below uses the same test.
                    if (event.values[0] >= 8.7) {
                        if (!isSetOnHead) {
                            isSetOnHead = true
                        }
                    }

                    // Tilt along the Z axis decides the answer: strongly positive passes, negative counts as correct
                    if (event.values[2] >= 8.5) {
                        // Answers count only during the round and only when no earlier answer is
                        // still showing.
                        if (isGameOn) {
                            if (!isBusyWithAnswer) {
                                MainActivity.sendAnalyticsEvent("Answer", "Pass")
                                pass()
                            }
                        }
                    }
                    // Readings between -4 and 8.5 trigger nothing. If the tilt is still held when
                    // isBusyWithAnswer clears, another answer fires.
                    if (event.values[2] <= -4) {
                        if (isGameOn) {
                            if (!isBusyWithAnswer) {
                                MainActivity.sendAnalyticsEvent("Answer", "correct")
                                correct()
                            }
                        }
                    }
                }

                if (event.sensor.type == Sensor.TYPE_GRAVITY) {
                    if (event.values[0] >= 8.7) {
                        isSetOnHead = true
                    }
                }
            }

        }
        // Registration uses SENSOR_DELAY_NORMAL; endGame and onBackPressed unregister the
        // listener.
        sensorManager!!.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        sensorManager!!.registerListener(listener, gravity, SensorManager.SENSOR_DELAY_NORMAL)

        tvQuestion = view.findViewById<View>(R.id.tvQuestion) as TextView
        tvTimer = view.findViewById<View>(R.id.tvTimer) as TextView
        tvQuestion?.typeface = condensedB
        tvTimer?.typeface = condensedR

        sv = view.findViewById<View>(R.id.surfaceView) as SurfaceView
        // A recorder is created only when the layout has a surface view.
        if (sv != null) screenVideoRecorder = ScreenVideoRecorder(sv!!)

        // Starts the chain: place on head, then countdown, then game.
        setDeviceOnTheHead()
        return view
    }

    /**
     * Logs a pass and shows the pass text in yellow for 1000 ms, then the next question. Input
     * stays blocked for 500 ms more.
     */
    private fun pass() {
        passSound!!.play()
        isBusyWithAnswer = true
        fillAnswer(false)
        tvQuestion!!.setTextColor(res!!.getColor(R.color.yellow))
        tvQuestion!!.text = res!!.getString(R.string.pass)
        tvQuestion!!.typeface = condensedR
        handler = Handler()
        handler?.postDelayed({
            // If the round ended during the feedback delay, this returns so the game-over text
            // stays on screen.
            if (!isGameOn) return@postDelayed
            tvQuestion!!.setTextColor(res!!.getColor(R.color.white))
            tvQuestion!!.typeface = condensedB
            nextQuestion()
            Handler().postDelayed({ isBusyWithAnswer = false }, 500)
        }, 1000)
    }

    /**
     * Same flow as pass, but it records a correct answer and shows green feedback.
     */
    private fun correct() {
        correctSound!!.play()
        isBusyWithAnswer = true
        fillAnswer(true)
        tvQuestion!!.setTextColor(res!!.getColor(R.color.green))
        tvQuestion!!.text = res!!.getString(R.string.answered)
        tvQuestion!!.typeface = condensedR
        handler = Handler()
        handler?.postDelayed({
            if (!isGameOn) return@postDelayed
            tvQuestion!!.setTextColor(res!!.getColor(R.color.white))
            tvQuestion!!.typeface = condensedB
            nextQuestion()
            Handler().postDelayed({ isBusyWithAnswer = false }, 500)
        }, 1000)
    }

    private fun nextQuestion() {
        // Whatever questionsManager returns is shown and later stored in the next Answer.
        currentQuestion = questionsManager!!.generateQuestion()
        tvQuestion!!.text = currentQuestion
    }

    private fun fillAnswer(answered: Boolean) {
        val answer = Answer()
        // 1 marks correct and 2 marks pass. endGame adds a final record with 0 for a question still
        // shown.
        answer.setAnswer(if (answered) 1 else 2)
        // Milliseconds since startGame; an answer 12345 ms into the round stores 12345.
        answer.setTimecode(System.currentTimeMillis() - gameStartedTime)
        answer.setCategory(mode)
        answer.setQuestion(currentQuestion)
        answer.setKey(questionsManager!!.currentKey)
        answers.add(answer)
        // The answered question leaves the screen; nextQuestion shows the next one.
        currentQuestion = null
    }


    /**
     * Hides the timer and question and shows the place-on-head prompt. It then checks isSetOnHead
     * every 300 ms.
     */
    private fun setDeviceOnTheHead() {
        tvTimer!!.visibility = View.GONE
        tvQuestion!!.visibility = View.GONE
        llPlaceOnHead!!.visibility = View.VISIBLE
        tvQuestion!!.text = res!!.getString(R.string.place_on_forehead)

        handler = Handler()
        placeOnHeadRunnable = object : Runnable {
            override fun run() {
                if (placeRunnableKiller || fragmentKiller) return
                if (isSetOnHead) {
                    Log.d("MyLog", "setDeviceOnTheHead isSetOnHead")
                    placeRunnableKiller = true
                    handler!!.removeCallbacks(this)
                    startCountDownToGame()
                }
                // It re-posts even after handing over, but placeRunnableKiller makes that next run
                // return.
                handler!!.postDelayed(this, 300)
            }
        }
        // The first check runs at once; the later ones come through the handler.
        placeOnHeadRunnable!!.run()

    }

    /**
     * Ticks once per second. i = 3, 2 and 1 show the digit and beep, i = 0 shows "go", and i = -1
     * starts the game, about 4 s after the first tick.
     */
    private fun startCountDownToGame() {
        tvQuestion!!.visibility = View.VISIBLE
        llPlaceOnHead!!.visibility = View.GONE
        handler = Handler()
        countdownRunnable = object : Runnable {
            // Counter kept on the anonymous Runnable itself, so each countdown starts at 3.
            var i = 3

            override fun run() {
                if (countdownRunnableKiller || fragmentKiller) return

                if (i > 0) {
                    tvQuestion!!.text = "" + i
                    countDownToStartSound!!.play()
                }

                if (i == 0) {
                    tvQuestion!!.text = res!!.getString(R.string.go)
                    goSound!!.play()
                }

                if (i == -1) {
                    if (countdownRunnable != null) {
                        handler!!.removeCallbacks(this)
                        countdownRunnableKiller = true
                        startGame()
                    }
                }
                // The re-post after i = -1 is stopped by countdownRunnableKiller on its next run.
                i--
                handler!!.postDelayed(this, 1000)
            }
        }
        countdownRunnable!!.run()
    }


    /**
     * Clears earlier answers, starts recording and stamps the start time before the first
     * question, so timecodes count from this moment.
     */
    private fun startGame() {
        isGameOn = true
        answers = ArrayList()
        screenVideoRecorder!!.record()
        gameStartedTime = System.currentTimeMillis()
        countDownTimer = MAX_TIME
        tvTimer!!.visibility = View.VISIBLE
        nextQuestion()
        handler = Handler()
        timerRunnable = Runnable {
            if (timerRunnableKiller || !isGameOn) return@Runnable
            val totalMillis = countDownTimer
            // Splits the remaining milliseconds for display. For 119000, minutes = 1 and seconds =
            // 59, shown as "1:59". For 9000 it shows "0:09", with the zero pad.
            var minutes = totalMillis / 60000
            var seconds = (totalMillis - minutes * 60000) / 1000
            tvTimer!!.text = "" + minutes + ":" + (if (seconds < 10) "0" else "") + seconds

            // Because the value falls in steps of 1000 from MAX_TIME, this holds for 4000, 3000,
            // 2000 and 1000: the timer turns red and animates on each of those ticks.
            if (countDownTimer < 5000 && countDownTimer > 0) {
                tvTimer!!.setTextColor(res!!.getColor(R.color.red))
                if (activity != null) {
                    val myAnim = AnimationUtils.loadAnimation(activity, R.anim.time_up)
                    tvTimer!!.startAnimation(myAnim)
                }
            }

            // True only at the 4000 tick, so the clock-out sound plays once.
            if (countDownTimer <= 4000 && countDownTimer > 3000) {
                clockOutSound!!.play()
            }

            // At 0 the round ends. The re-post below still happens, but timerRunnableKiller and
            // isGameOn now make it return.
            if (countDownTimer <= 0) {
                if (timerRunnable != null) {
                    handler!!.removeCallbacks(timerRunnable!!)
                    timerRunnableKiller = true
                    endGame()
                }
            }
            countDownTimer -= 1000
            if (timerRunnable != null) handler!!.postDelayed(timerRunnable!!, 1000)

        }
        timerRunnable!!.run()
    }

    /**
     * Plays the alarm and sets isGameOn false, which also cancels pending answer feedback. It then
     * shows game over and adds the final record before releasing resources and opening the
     * results.
     */
    private fun endGame() {
        alarmSound!!.play()
        isGameOn = false
        tvTimer!!.visibility = View.GONE
        tvQuestion!!.text = res!!.getString(R.string.game_over)
        // This record stands for the question still on screen when time ran out, stamped with the
        // full round length. There is none while an answer is being shown.
        val answer = Answer()
        answer.setAnswer(0)
        answer.setTimecode(MAX_TIME)
        answer.setCategory(mode)
        answer.setQuestion(currentQuestion)
        answer.setKey(questionsManager!!.currentKey)
        if (currentQuestion != null) answers.add(answer)
        screenVideoRecorder!!.stop()
        screenVideoRecorder!!.release()
        releaseSounds()
        sensorManager!!.unregisterListener(listener)
        MainActivity.openGameResults(answers)
    }

    override fun onResume() {
        super.onResume()
        // Forwards the fragment's resume and pause to the recorder when one exists.
        if (screenVideoRecorder != null) screenVideoRecorder!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        if (screenVideoRecorder != null) screenVideoRecorder!!.onPause()
    }


    /**
     * Stops every loop through the flags. fragmentKiller ends the place-on-head and countdown
     * runnables, and isGameOn false ends the timer and pending answer feedback. It also releases
     * sounds and detaches the sensor listener.
     */
    fun onBackPressed() {
        screenVideoRecorder!!.onPause()
        releaseSounds()
        sensorManager!!.unregisterListener(listener)
        listener = null
        gravity = null
        sensor = null
        isGameOn = false
        fragmentKiller = true
        onDestroy()
    }

    /**
     * Called from both endGame and onBackPressed.
     */
    fun releaseSounds() {
        clockOutSound!!.release()
        correctSound!!.release()
        alarmSound!!.release()
        countDownToStartSound!!.release()
        goSound!!.release()
        passSound!!.release()
    }

    private fun setBackground(view: View?) {
        var  backgroundResource = R.drawable.backrgound_mult
        // Modes 2 and 15 get the mime background; every other mode gets the default one.
        if (mode == 2 || mode == 15) {
            backgroundResource = R.drawable.backrgound_mime
        }
        if (backgroundResource != -1 && view != null) {
            val background = view.findViewById<View>(R.id.background)
            background?.setBackgroundDrawable(res!!.getDrawable(backgroundResource))
        }
    }

    private fun getTime() {
        val prefs = (MainActivity.activity as MainActivity?)?.getsPref()
        // Reads the chosen round length in minutes. The value defaults to 1 when the preference or
        // the activity is missing.
        val minutes = prefs?.getInt("MINUTES_KEY", 1)?:1
        when (minutes) {
            // 2 gives 119000 ms and 3 gives 179000 ms; any other value gives 59000 ms. The first
            // timer tick therefore shows 1:59, 2:59 or 0:59.
            2 -> MAX_TIME = 119000
            3 -> MAX_TIME = 179000
            else -> MAX_TIME = 59000
        }
    }

    companion object {
        /**
         * Static, so the most recent newInstance call sets the mode for every instance; it is -1
         * until the first call.
         */
        private var mode = -1
        var MAX_TIME: Long = 59000

        /**
         * Stores mode in the companion rather than in arguments, then returns a new fragment.
         */
        fun newInstance(mode: Int): BaseGameFragment {
            Companion.mode = mode
            return BaseGameFragment()
        }
    }
}
