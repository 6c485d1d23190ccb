package com.brinoto.headsup

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

/** Starts the game as Android does and drives it through its own screens; shared by the game's tests. */
object TestApp {

    /** Starts MainActivity, lets the title screen run out and returns the activity, showing the lobby. */
    fun start(grantPermissions: Boolean = true): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        if (grantPermissions) shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // the device's accelerometer and gravity sensor (the shadow keeps them for the whole test)
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY))
            if (sensors.getDefaultSensor(type) == null) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Robolectric.buildActivity(TitleActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        idle(6000)
        return main
    }

    fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * Lets time pass in steps of 100 ms until [done] holds (at most [maxMillis]). Each frame drawn moves
     * Robolectric's clock on by its frame delay, so the game's timers do not fall on exact times.
     */
    fun idleUntil(maxMillis: Long = 10000, done: () -> Boolean) {
        var left = maxMillis
        while (!done()) {
            if (left <= 0) throw AssertionError("not reached within $maxMillis ms")
            idle(100)
            left -= 100
        }
    }

    /** The fragment in MainActivity's container. */
    fun shown(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.container)

    /** A view of the fragment in the container. */
    fun <T : View> find(main: MainActivity, id: Int): T = shown(main)!!.requireView().findViewById<T>(id)

    fun click(main: MainActivity, id: Int) {
        find<View>(main, id).performClick()
        idle(0)
    }

    /** Feeds one reading (m/s², axes x, y, z) of the sensor of [type] to the registered listeners. */
    fun feed(type: Int, x: Float, y: Float, z: Float) {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(floatArrayOf(x, y, z)).build())
    }

    /** From the lobby: opens the category [panel]'s card and presses Start; the game asks to place the phone. */
    fun openGame(main: MainActivity, panel: Int) {
        click(main, panel)
        click(main, R.id.rlStart)
    }

    /** From the lobby: opens the game of [panel], places the phone on the forehead and waits out 3-2-1-go. */
    fun startRound(main: MainActivity, panel: Int) {
        openGame(main, panel)
        feed(Sensor.TYPE_ACCELEROMETER, 9.8f, 0f, 0f)
        idleUntil { find<View>(main, R.id.tvTimer).isShown } // 3, 2, 1, go at 1 s each
    }
}
