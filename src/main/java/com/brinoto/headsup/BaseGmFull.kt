/*
 * Runs one round of the forehead guessing game as a landscape fragment: it waits for the phone to
 * be held on the forehead, counts down from three, then shows questions while a clock runs down
 * from MAX_TIME. Accelerometer and gravity readings drive the flow. One listener sets isSetOnHead
 * and, once isGameOn is true, turns tilts into pass() or correct(). Each phase is a Runnable that
 * reposts itself on the current handler and stops through its own killer flag or fragmentKiller.
 * Every answer becomes an Answer in answers, which endGame hands to MainActivity.openGameResults
 * after stopping the screen recording and releasing sounds and sensors.
 */
package com.brinoto.headsup

import android.content.Context
import android.content.pm.ActivityInfo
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

class BaseGmFull : Fragment() {


    /**
     * Wall-clock milliseconds taken in startGame; answer timecodes are measured from it.
     */
    var gameStartedTime: Long = 0
    var currentQuestion: String? = null
    var isGameOn: Boolean = false
    var handler: Handler? = null
    var res: Resources? = null
    var questionsManager: QuestionsManager? = null
    private var tvQuestion: TextView? = null
    private var tvTimer: TextView? = null
    var tvPlaceOnForehead: TextView? = null
    var tvHelp_up: TextView? = null
    var tvHelp_down: TextView? = null
    var screenVideoRecorder: ScreenVideoRecorder? = null
    /**
     * Set while an answer's feedback is on screen. The sensor listener ignores tilts until it
     * clears, about 1.5 seconds after the answer.
     */
    var isBusyWithAnswer: Boolean = false
    /**
     * Milliseconds left in the round, shown and then lowered by 1000 on each timer tick.
     */
    var countDownTimer: Long = 0
    var placeOnHeadRunnable: Runnable? = null
    /**
     * Each killer flag makes the matching self-posting runnable do nothing on its next run, which
     * ends that loop.
     */
    var placeRunnableKiller: Boolean = false
    var llPlaceOnHead: LinearLayout? = null
    private var isSetOnHead: Boolean = false
    var countdownRunnable: Runnable? = null
    var countdownRunnableKiller: Boolean = false
    var timerRunnable: Runnable? = null
    var timerRunnableKiller: Boolean = false
    var answers = ArrayList<Answer>()
    var sensorManager: SensorManager? = null
    var sensor: Sensor? = null
    var gravity: Sensor? = null
    var monitor: TextView? = null
    var listener: SensorEventListener? = null
    private var sv: SurfaceView? = null
    /**
     * Set by onBackPressed to stop the placement and countdown loops.
     */
    var fragmentKiller: Boolean = false
    var alarmSound: SoundSample? = null
    var correctSound: SoundSample? = null
    var clockOutSound: SoundSample? = null
    var passSound: SoundSample? = null
    var goSound: SoundSample? = null
    var countDownToStartSound: SoundSample? = null
    var condensedR: Typeface? = null
    var condensedB: Typeface? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        val view = inflater.inflate(R.layout.fragment_base, null)

        MainActivity.hideBanner()
        MainActivity.videoSubstListener = null

        requireActivity().volumeControlStream = AudioManager.STREAM_MUSIC

        // Must run before startGame, which copies MAX_TIME into countDownTimer.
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

        // mode is the value stored on the companion by newInstance.
        questionsManager = QuestionsManager(mode)

        setBackground(view)

        // Found before the listener is registered, because each accelerometer event writes the raw
        // x, y and z values into it.
        monitor = view.findViewById<View>(R.id.textView1) as TextView

        correctSound = SoundSample(SoundSample.CORRECT)
        passSound = SoundSample(SoundSample.PASS)
        alarmSound = SoundSample(SoundSample.ALARM)
        clockOutSound = SoundSample(SoundSample.CLOCK_OUT)
        countDownToStartSound = SoundSample(SoundSample.COUNTDOWN_TO_START)
        goSound = SoundSample(SoundSample.GO)

        sensorManager = requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager

        sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        gravity = sensorManager!!.getDefaultSensor(Sensor.TYPE_GRAVITY)

        // Detects placement on the forehead and the tilts that pass or answer a question
        listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {

                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    monitor!!.text = "0 = " + event.values[0] + " 1 = " + event.values[1] + " 2 = " + event.values[2]

                    // An x reading of 8.7 m/s² or more means gravity lies almost wholly along the
                    // device's x axis, the upright landscape pose held against the forehead.
                    if (event.values[0] >= 8.7 && !isSetOnHead)
                        isSetOnHead = true


                    // A z reading near +9.8 means the screen faces up, so tilting the phone back
                    // toward the ceiling passes. Both tilt checks need a running game and no
                    // answer in progress.
                    if (event.values[2] >= 8.5 && isGameOn && !isBusyWithAnswer) {
                        MainActivity.sendAnalyticsEvent("Answer", "Pass")
                        pass()
                    }
                    // A z reading of -4 or below means the screen has turned past vertical toward
                    // the floor, which counts as a correct answer.
                    if (event.values[2] <= -4 && isGameOn && !isBusyWithAnswer) {
                        MainActivity.sendAnalyticsEvent("Answer", "correct")
                        correct()
                    }

                }
                // The gravity sensor reports the same placement check with linear acceleration
                // filtered out.
                if (event.sensor.type == Sensor.TYPE_GRAVITY)
                    if (event.values[0] >= 8.7)
                        isSetOnHead = true
            }


            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

            }
        }

        // Register the listener for both sensors
        sensorManager!!.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        sensorManager!!.registerListener(listener, gravity, SensorManager.SENSOR_DELAY_NORMAL)

        tvQuestion = view.findViewById<View>(R.id.tvQuestion) as TextView
        tvTimer = view.findViewById<View>(R.id.tvTimer) as TextView
        if (tvQuestion != null) tvQuestion!!.typeface = condensedB
        if (tvTimer != null) tvTimer!!.typeface = condensedR


        sv = view.findViewById<View>(R.id.surfaceView) as SurfaceView

        if (sv != null) {
            screenVideoRecorder = ScreenVideoRecorder(sv!!)
        }


        // Starts the phase chain: placement, then countdown, then startGame.
        setDeviceOnTheHead()

        return view
    }

    /**
     * Records a pass and shows the pass text in yellow for one second, then the next question.
     * isBusyWithAnswer stays set for another 500 ms so a lingering tilt is not counted twice.
     */
    private fun pass() {
        passSound!!.play()
        isBusyWithAnswer = true
        fillAnswer(false)
        tvQuestion!!.setTextColor(res!!.getColor(R.color.yellow))
        tvQuestion!!.text = res!!.getString(R.string.pass)
        tvQuestion!!.typeface = condensedR

        handler = Handler()
        handler!!.postDelayed({
            // If the clock ran out during that second, the game-over text stays and no question
            // follows.
            if (!isGameOn) return@postDelayed
            tvQuestion!!.setTextColor(res!!.getColor(R.color.white))
            tvQuestion!!.typeface = condensedB
            nextQuestion()
            Handler().postDelayed({ isBusyWithAnswer = false }, 500)
        }, 1000)

    }

    /**
     * Same flow as pass, with green text and an answered record.
     */
    private fun correct() {
        correctSound!!.play()

        isBusyWithAnswer = true
        fillAnswer(true)

        tvQuestion!!.setTextColor(res!!.getColor(R.color.green))
        tvQuestion!!.text = res!!.getString(R.string.answered)
        tvQuestion!!.typeface = condensedR

        handler = Handler()
        handler!!.postDelayed({
            if (!isGameOn) return@postDelayed
            tvQuestion!!.setTextColor(res!!.getColor(R.color.white))
            tvQuestion!!.typeface = condensedB
            nextQuestion()

            Handler().postDelayed({ isBusyWithAnswer = false }, 500)
        }, 1000)

    }

    private fun nextQuestion() {
        // fillAnswer cleared currentQuestion; this fills it again, so endGame finds a question to
        // record.
        currentQuestion = questionsManager!!.generateQuestion()
        tvQuestion!!.text = currentQuestion
    }

    /**
     * Answer codes are 1 for correct and 2 for pass; endGame uses 0 for the question left open.
     * For example, an answer 12500 ms after startGame gets timecode 12500.
     */
    private fun fillAnswer(answered: Boolean) {
        val answer = Answer()
        answer.answer = if (answered) 1 else 2
        answer.timecode = System.currentTimeMillis() - gameStartedTime
        answer.category = mode
        answer.question = currentQuestion
        answer.key = questionsManager!!.currentKey

        answers.add(answer)
        // The answered question leaves the screen; nextQuestion shows the next one.
        currentQuestion = null
    }


    /**
     * Polls isSetOnHead every 300 ms, with the first poll run at once on the calling thread.
     */
    private fun setDeviceOnTheHead() {

        tvTimer!!.visibility = View.GONE
        tvQuestion!!.visibility = View.GONE
        llPlaceOnHead!!.visibility = View.VISIBLE
        tvQuestion!!.text = res!!.getString(R.string.place_on_forehead)

        handler = Handler()
        placeOnHeadRunnable = object : Runnable {
            override fun run() {
                if (!placeRunnableKiller && !fragmentKiller) {
                    if (isSetOnHead) {
                        Log.d("MyLog", "setDeviceOnTheHead isSetOnHead")
                        // Setting the flag first makes the repost below exit on its next run, so
                        // startCountDownToGame runs only once.
                        placeRunnableKiller = true
                        handler!!.removeCallbacks(placeOnHeadRunnable!!)
                        startCountDownToGame()
                    }
                    handler!!.postDelayed(this, 300)
                }
            }
        }
        placeOnHeadRunnable!!.run()
    }

    private fun startCountDownToGame() {
        tvQuestion!!.visibility = View.VISIBLE
        llPlaceOnHead!!.visibility = View.GONE
        handler = Handler()

        countdownRunnable = object : Runnable {
            // Each run shows one step a second: 3, 2 and 1 with a beep, then go. The fifth run,
            // about four seconds in, starts the game.
            var i = 3
            override fun run() {
                if (!countdownRunnableKiller && !fragmentKiller) {
                    if (i > 0) {
                        this@BaseGmFull.tvQuestion!!.text = "" + i
                        countDownToStartSound!!.play()
                    }
                    if (i == 0) {
                        this@BaseGmFull.tvQuestion!!.text = res!!.getString(R.string.go)
                        goSound!!.play()
                    }

                    // The repost after this still happens, but the killer flag makes that run do
                    // nothing.
                    if (i == -1 && countdownRunnable != null) {
                        handler!!.removeCallbacks(countdownRunnable!!)
                        countdownRunnableKiller = true
                        startGame()
                    }
                    i--
                    handler!!.postDelayed(this, 1000)
                }
            }
        }
        countdownRunnable!!.run()

    }

    private fun startGame() {
        isGameOn = true
        // answers is replaced here, so entries from any earlier round are dropped.
        answers = ArrayList()
        screenVideoRecorder!!.record()
        gameStartedTime = System.currentTimeMillis()
        countDownTimer = MAX_TIME
        tvTimer!!.visibility = View.VISIBLE
        nextQuestion()

        handler = Handler()

        timerRunnable = Runnable {
            if (!timerRunnableKiller) {
                if (isGameOn) {
                    // Formats m:ss. For example, 59000 gives 0:59. 119000 gives 1 minute and
                    // (119000-60000)/1000 = 59 seconds, shown as 1:59. 65000 gives 1:05.
                    val minutes = if (countDownTimer < 60000) 0 else countDownTimer / 60000
                    val seconds = (countDownTimer - minutes * 60000) / 1000

                    tvTimer!!.text = "" + minutes + ':' + (if (seconds < 10) "0" else "") + seconds

                    // Starting from a whole-second value, this fires at 4000, 3000, 2000 and 1000,
                    // turning the clock red and zooming it on each tick.
                    if (countDownTimer < 5000 && countDownTimer > 0) {
                        tvTimer!!.setTextColor(res!!.getColor(R.color.red))
                        if (activity != null) {
                            val animZoomIn = AnimationUtils.loadAnimation(activity, R.anim.time_up)
                            tvTimer!!.startAnimation(animZoomIn)
                        }
                    }
                    // Of the whole-second values, only 4000 falls in this range, so the clock-out
                    // sound plays once.
                    if (countDownTimer <= 4000 && countDownTimer > 3000) {
                        clockOutSound!!.play()
                    }
                    // At 0 the display reads 0:00 and the game ends. The repost that follows finds
                    // timerRunnableKiller set and stops.
                    if (countDownTimer <= 0 && timerRunnable != null) {
                        handler!!.removeCallbacks(timerRunnable!!)
                        timerRunnableKiller = true
                        endGame()
                    }
                    countDownTimer -= 1000
                    timerRunnable?.let {
                        handler!!.postDelayed(it, 1000)
                    }
                }
            }
        }

        timerRunnable!!.run()
    }

    /**
     * Teardown order: the recorder is stopped and released, the sounds are freed and the listener
     * is removed, then the results open with the answers list.
     */
    private fun endGame() {

        alarmSound!!.play()
        isGameOn = false
        tvTimer!!.visibility = View.GONE
        tvQuestion!!.text = res!!.getString(R.string.game_over)

        val answer = Answer()
        answer.answer = 0
        // The closing entry is stamped with the full round length. There is none while an answer
        // is being shown.
        answer.timecode = MAX_TIME
        answer.category = mode
        answer.question = currentQuestion
        answer.key = questionsManager!!.currentKey
        if (currentQuestion != null) answers.add(answer)

        screenVideoRecorder!!.stop()
        screenVideoRecorder!!.release()
        releaseSounds()
        sensorManager!!.unregisterListener(listener)

        MainActivity.openGameResults(answers)

    }

    /**
     * Pause and resume pass through to the recorder when one exists.
     */
    override fun onResume() {

        super.onResume()
        screenVideoRecorder?.onResume()
    }

    override fun onPause() {

        super.onPause()
        screenVideoRecorder?.onPause()
    }

    /**
     * Leaves without showing results. Setting isGameOn to false halts the timer loop and blocks
     * tilts, and fragmentKiller halts the placement and countdown loops.
     */
    fun onBackPressed(){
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
     * Frees all six SoundSample objects. Both endGame and onBackPressed call it.
     */
    fun releaseSounds() {
        clockOutSound!!.release()
        correctSound!!.release()
        alarmSound!!.release()
        countDownToStartSound!!.release()
        goSound!!.release()
        passSound!!.release()
    }

    // method to set the correct background based on the game mode
    private fun setBackground(view: View?) {
        // Mode 1 and any unlisted mode use the mult background; modes 2 and 15 use the mime one.
        var background = R.drawable.backrgound_mult
        when (mode) {
            1 -> background = R.drawable.backrgound_mult
            2 -> background = R.drawable.backrgound_mime
            15 -> background = R.drawable.backrgound_mime
        }

        if (background != -1 && view != null) {

            val background_layout = view.findViewById<View>(R.id.background)

            if (background_layout != null)
                background_layout.background = res!!.getDrawable(background)
        }
    }

    /**
     * Reads the chosen round length in minutes, default 1, and sets MAX_TIME one second short of
     * it: 1 gives 59000, 2 gives 119000, 3 gives 179000, and anything else 59000. The first tick
     * of a one-minute round therefore shows 0:59.
     */
    private fun getTime() {
        val activity = MainActivity.activity as MainActivity
        val sPref = activity.getsPref()
        var pref = 1
        sPref?.let {
            pref = it.getInt("MINUTES_KEY", 1)
        }
        MAX_TIME = when (pref) {
            1 -> 59000
            2 -> 119000
            3 -> 179000
            else -> 59000
        }
    }

    companion object {

        /**
         * mode and MAX_TIME live in the companion and are shared by every instance. newInstance
         * must run before onCreateView reads mode.
         */
        private var mode = -1
        var MAX_TIME: Long = 59000

        fun newInstance(mode: Int): BaseGmFull {
            val fragment = BaseGmFull()
            BaseGmFull.mode = mode
            return fragment
        }
    }
}
