/*
 * Fragment version of the title screen. It is locked to portrait, inflates the same layout and
 * plays the intro video under the same stored flag and locale check. Without video it waits 3500
 * ms, runs the title_away animation on the root layout and calls MainActivity.closeTitle 1500 ms
 * later. With video, close plays the same animation on a load failure or on completion, then calls
 * closeTitle after 1500 ms. It never finishes an activity itself, and its MediaPlayer is created
 * when the surface appears and released when the surface is destroyed.
 */
package com.brinoto.headsup

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.io.IOException

class TitleFragment : Fragment() {
    private lateinit var root: RelativeLayout
    private lateinit var surfaceView: SurfaceView
    private lateinit var handler: Handler
    /**
     * Assigned only in surfaceCreated, so reading it before the video surface exists throws
     * UninitializedPropertyAccessException; each new surface gets a new player.
     */
    internal lateinit var mediaPlayer: MediaPlayer

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Inflated with a null parent, so layout parameters on the layout's root view are not
        // resolved against the container.
        val view = inflater.inflate(R.layout.title_activity, null)
        root = view.findViewById(R.id.root)
        surfaceView = view.findViewById(R.id.surfaceView)
        val myTypeface = Typeface.createFromAsset(requireActivity().assets, "fonts/Uni Sans Heavy.otf")
        val tvAppName = view.findViewById<TextView>(R.id.tvAppName)
        tvAppName.typeface = myTypeface
        // Created here on the main thread, so the work posted to it runs on the UI thread.
        handler = Handler()
        // Relies on MainActivity.sPref already being set, because the !! throws a
        // NullPointerException otherwise. The flag is committed before playback, so the video is
        // shown at most once.
        if (!MainActivity.sPref!!.getBoolean("VIDEO_INSTRUCT_SHOWN_KEY", false) && getString(R.string.locale) == "ru") {
            MainActivity.sPref!!.edit().putBoolean("VIDEO_INSTRUCT_SHOWN_KEY", true).commit()
            setVideo()
        } else {
            surfaceView.visibility = View.GONE
            runHandler()
        }
        return view
    }

    private fun runHandler() {
        handler.postDelayed({
                                // Loads the animation with MainActivity.activity as the context
                                // rather than requireActivity, so this delayed step does not
                                // depend on the fragment still being attached.
                                val anim = AnimationUtils.loadAnimation(MainActivity.activity, R.anim.title_away)
                                root.startAnimation(anim)
                                // closeTitle follows 1500 ms after the animation starts, which
                                // gives 5000 ms in total from view creation.
                                closeAfterPlay()
                            }, 3500L)
    }

    private fun closeAfterPlay() {
        // Each call posts its own closeTitle; nothing cancels an earlier posting.
        Handler()
            .postDelayed({ MainActivity.closeTitle() }, 1500)
    }

    internal fun close() {
        val currentActivity: Activity? = activity
        // Skips the animation when the fragment is no longer attached, but still schedules
        // closeTitle.
        if (currentActivity != null) {
            val anim = AnimationUtils.loadAnimation(currentActivity, R.anim.title_away)
            root.startAnimation(anim)
        }
        closeAfterPlay()
    }

    private fun setVideo() {
        surfaceView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removing the listener first makes the sizing run once, after the SurfaceView has
                // been measured.
                surfaceView.viewTreeObserver.removeOnPreDrawListener(this)
                val finalWidth: Int = surfaceView.measuredWidth
                val display: Display =
                    requireActivity().windowManager.defaultDisplay
                // scale the video height by the screen's aspect ratio
                val screenRatio: Float = display.width.toFloat() / display.height
                val layoutParams = surfaceView.layoutParams as RelativeLayout.LayoutParams
                // For example, a width of 720 on a 720 x 1280 display gives 720 x 0.5625 = 405
                // pixels of height.
                layoutParams.height = (finalWidth.toFloat() * screenRatio).toInt()
                surfaceView.layoutParams = layoutParams
                val surfaceHolder = surfaceView.holder
                surfaceHolder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        // A fresh player for each surface pairs with the release in
                        // surfaceDestroyed, so a recreated surface does not reuse a released
                        // player.
                        mediaPlayer = MediaPlayer()
                        try {
                            val afd = requireActivity().assets.openFd("intro.mp4")
                            mediaPlayer.setDataSource(
                                afd.fileDescriptor,
                                afd.startOffset,
                                afd.length)
                            afd.close()
                        } catch (e: Exception) {
                            Log.e("MyLog", e.toString())
                            // A failed asset open schedules the animated close, but execution
                            // still goes on to prepare below.
                            close()
                        }
                        try {
                            mediaPlayer.prepare()
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            // An unreadable file also triggers the animated close, 1500 ms before
                            // closeTitle.
                            close()
                            e.printStackTrace()
                            Log.e("MyLog", e.toString())
                        }
                        mediaPlayer.setOnCompletionListener { close() }
                        // The display is attached and playback starts from the prepared callback;
                        // any exception here is ignored.
                        mediaPlayer.setOnPreparedListener {
                            try {
                                mediaPlayer.setDisplay(surfaceHolder)
                                mediaPlayer.start()
                            } catch (e: Exception) {
                            }
                        }
                    }

                    override fun surfaceChanged(holder: SurfaceHolder,
                                                format: Int,
                                                width: Int,
                                                height: Int) {
                        Log.d("MyLog", "Changed!!!!")
                    }

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        // Releases the player whenever the surface goes away, such as when the
                        // fragment's view is removed; a later surface gets a new player from
                        // surfaceCreated.
                        mediaPlayer.release()
                    }
                })

                return true
            }
        })
    }

}
