/*
 * Shows a full-screen title screen with the app name, then closes itself through
 * MainActivity.closeTitle and finish. On the first run, and only when the locale string is "ru",
 * it sets a stored flag and plays the bundled intro video on the SurfaceView; the screen then
 * closes 1500 ms after playback ends or fails. On every other run the SurfaceView is hidden and
 * the screen closes after 3500 + 1500 = 5000 ms. Both paths end in closeAfterPlay, and the single
 * MediaPlayer is released in onDestroy.
 */
package com.brinoto.headsup

import android.content.Context
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Display
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException

class TitleActivity : AppCompatActivity() {
    /**
     * Main-thread handler used only for the first, 3500 ms delay of the no-video path.
     */
    private val handler = Handler()
    private lateinit var tvAppName: TextView
    private lateinit var surfaceView: SurfaceView
    /**
     * Created with the activity and used only on the video path, but released in onDestroy on
     * either path.
     */
    internal val mediaPlayer = MediaPlayer()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, which comes a few lines below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.hide()
        setContentView(R.layout.title_activity)
        tvAppName = findViewById(R.id.tvAppName)
        surfaceView = findViewById(R.id.surfaceView)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
    }

    private fun init() {
        val myTypeface = Typeface.createFromAsset(assets, "fonts/Uni Sans Heavy.otf")
        tvAppName.typeface = myTypeface
        // Opens the preferences only if MainActivity has not done so yet, so this screen and
        // MainActivity read and write the same store.
        if (MainActivity.sPref == null) {
            MainActivity.sPref = getSharedPreferences("com.brinoto.headsUp.Pref", Context.MODE_PRIVATE)
        }
        if (MainActivity.sPref != null && !MainActivity.sPref!!.getBoolean("VIDEO_INSTRUCT_SHOWN_KEY", false) && getString(R.string.locale) == "ru") {
            // The flag is written with commit before playback starts, so the video is shown at
            // most once even if it later fails to load.
            MainActivity.sPref?.edit()?.putBoolean("VIDEO_INSTRUCT_SHOWN_KEY", true)?.commit()
            setVideo()
        } else {
            surfaceView.visibility = View.GONE
            runHandler()
        }
    }

    private fun runHandler() {
        // First stage of the 5000 ms no-video timeline; closeAfterPlay adds the remaining 1500 ms.
        handler.postDelayed({ closeAfterPlay() }, 3500L)
    }

    private fun closeAfterPlay() {
        // Each call creates a new Handler and posts its own delayed closeTitle and finish; nothing
        // cancels an earlier posting.
        Handler()
            .postDelayed({
                             MainActivity.closeTitle()
                             finish()
                         },
                         1500)
    }

    /**
     * Entry point for the video callbacks: on a load failure or on completion, the screen exits
     * 1500 ms later.
     */
    internal fun close() {
        closeAfterPlay()
    }

    private fun setVideo() {
        surfaceView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removing the listener first makes the sizing run once, on the first draw pass,
                // after the SurfaceView has been measured.
                surfaceView.viewTreeObserver.removeOnPreDrawListener(this)
                val finalWidth: Int = surfaceView.measuredWidth
                val display: Display = windowManager.defaultDisplay
                // scale the video height by the screen's aspect ratio
                val screenRatio: Float = display.width.toFloat() / display.height
                val layoutParams = surfaceView.layoutParams as RelativeLayout.LayoutParams
                // For example, a measured width of 1080 on a 1080 x 1920 display gives a ratio of
                // 0.5625 and a height of 607 pixels.
                layoutParams.height = (finalWidth.toFloat() * screenRatio).toInt()
                surfaceView.layoutParams = layoutParams
                val surfaceHolder = surfaceView.holder
                surfaceHolder.addCallback(object : SurfaceHolder.Callback {
                    // Playback is set up only once the surface exists, because setDisplay needs a
                    // holder with a valid surface.
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        try {
                            val afd              = assets.openFd("intro.mp4")
                            mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                            afd.close()
                        } catch (e: Exception) {
                            Log.e("MyLog", e.toString())
                            // A failed asset open schedules the close, but execution still goes on
                            // to prepare below.
                            close()
                        }
                        try {
                            // prepare is synchronous, so the file is read on the UI thread inside
                            // this callback.
                            mediaPlayer.prepare()
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            close()
                            e.printStackTrace()
                            Log.e("MyLog", e.toString())
                        }
                        mediaPlayer.setOnCompletionListener { close() }
                        mediaPlayer.setOnPreparedListener {
                            try {
                                // The holder is attached and playback is started from the prepared
                                // callback; any exception here is ignored.
                                mediaPlayer.setDisplay(surfaceHolder)
                                mediaPlayer.start()
                            } catch (e: Exception) {
                            }
                        }
                    }

                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                        Log.d("MyLog", "Changed!!!!")
                    }

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                    }
                })

                return true
            }
        })
    }
}
