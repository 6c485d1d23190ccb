/*
 * Plays one short sound from the app assets through its own SoundPool, loaded once at
 * construction; the companion constants are the asset paths to construct it with.
 */
package com.brinoto.headsup

import android.media.AudioManager
import android.media.SoundPool
import java.io.IOException

class SoundSample(private val sound: String) {
    var soundPool: SoundPool? = null
    private var assetFile: String = sound
    private var soundId: Int = 0

    init {
        restartSample()
    }

    private fun restartSample() {
        try {
            val afd = MainActivity.activity?.assets?.openFd(assetFile)
            soundPool = SoundPool(3000, AudioManager.STREAM_MUSIC, 0)
            // load reads from the asset descriptor, which is closed once the sound id is returned.
            soundId = soundPool!!.load(afd, 1)
            afd?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    fun play() {
        // Volume 1 on both channels, priority 1, no looping and normal rate.
        soundPool!!.play(soundId, 1f, 1f, 1, 0, 1f)
    }

    fun release() {
        soundPool!!.release()
    }

    companion object {
        const val PASS = "sounds/pass.wav"
        const val CORRECT = "sounds/correct.wav"
        const val GO = "sounds/go.mp3"
        const val ALARM = "sounds/alarm.mp3"
        const val CLOCK_OUT = "sounds/clock_out.mp3"
        const val COUNTDOWN_TO_START = "sounds/countdown_to_start.mp3"
    }
}
