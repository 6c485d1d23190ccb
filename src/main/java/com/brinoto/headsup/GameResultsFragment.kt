/*
 * Shows the end-of-game screen: it lists each answer of the last round as a colored row, one every
 * half second, and loops the game video from AppConstants.getRawGameVideoPath on a surface above
 * them. The answers come through newInstance, which copies them into a list held by the companion
 * object, so it has to run before the view is created. Video setup waits for the first pre-draw to
 * size the surface, then builds a MediaPlayer once the surface exists. The flags isVideoOk and
 * isVideoStarted carry the player's state to the share buttons and the prepared callback. The
 * share buttons scan the video file to get a content uri and send it with ACTION_SEND, and going
 * home or losing the surface releases the player.
 */
package com.brinoto.headsup

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.io.IOException

class GameResultsFragment : Fragment() {

    /**
     * Receives one inflated result row per answer from the runnable started in onCreateView.
     */
    var containerll: LinearLayout? = null

    private var surfaceView: SurfaceView? = null
    private var scrollView: ScrollView? = null

    /**
     * Created anew in each surfaceCreated and released through resetPlayer, which also sets it
     * back to null.
     */
    internal var mediaPlayer: MediaPlayer? = null
    /**
     * False until surfaceCreated has set the data source and prepared without an IOException;
     * while it is false, the share buttons show a toast and send nothing.
     */
    internal var isVideoOk = false

    /**
     * Keeps the prepared callback from starting playback twice on one surface; surfaceDestroyed
     * clears it so a recreated surface can start again.
     */
    var isVideoStarted = false

    /**
     * Set once every row is shown; after that, a run of the row runnable that is still pending
     * returns without doing anything.
     */
    private var runKiller = false

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val view = inflater.inflate(R.layout.game_results_fragment, null)

        containerll = view.findViewById(R.id.container) as LinearLayout
        scrollView = view.findViewById(R.id.scrollView) as ScrollView
        surfaceView = view.findViewById(R.id.surfaceView) as SurfaceView

        MainActivity.showFullScreenBanner()
        // Only registers a pre-draw listener here; the player itself is built later, when the
        // surface is created.
        setVideo()

        val heavyFont = Typeface.createFromAsset(context?.assets, "fonts/Uni Sans Heavy.otf")
        val rowFont = Typeface.createFromAsset(context?.assets, "fonts/RobotoCondensed-Bold.ttf")

        val font = Typeface.createFromAsset(context?.assets, "fonts/Roboto-Regular.ttf")
        (view.findViewById(R.id.tvShare) as TextView).typeface = font
        (view.findViewById(R.id.tvHome) as TextView).typeface = font
        (view.findViewById(R.id.tvToTiktok) as TextView).typeface = font

        (view.findViewById(R.id.tvResult) as TextView).typeface = heavyFont


        val listener = View.OnClickListener {
            if (!isVideoOk) {
                Toast.makeText(context, resources.getString(R.string.no_video_sorry), Toast.LENGTH_LONG).show()
                return@OnClickListener
            }

            MediaScannerConnection.scanFile(
                    context, arrayOf(AppConstants.getRawGameVideoPath(context)),
                    null
            ) { path, uri ->
                val i = Intent(Intent.ACTION_SEND)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                i.type = "video/*"
                i.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                i.putExtra(Intent.EXTRA_TEXT, requireActivity().resources.getString(R.string.my_party))
                i.putExtra(Intent.EXTRA_STREAM, uri)
                requireActivity().startActivityForResult(i, 99)
            }
        }


        // Scans the video so the media store hands back a content uri, releases the player on the
        // main thread, then sends the uri through the hosting activity with request code 99.
        view.findViewById<View>(R.id.llShare).setOnClickListener {
            if (!isVideoOk) {
                MainActivity.sendAnalyticsEvent("Share fail", "Share fail")
                Toast.makeText(context, resources.getString(R.string.no_video_sorry), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            try {
                MediaScannerConnection.scanFile(
                        MainActivity.activity,
                        arrayOf(AppConstants.getRawGameVideoPath(context)),
                        null
                ) { path, uri ->
                    // The scan calls back on a background thread; the player belongs to the main one.
                    requireActivity().runOnUiThread { resetPlayer() }
                    MainActivity.sendAnalyticsEvent("Share", "Common Share")
                    val i = Intent(Intent.ACTION_SEND)
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                    i.type = "video/*"
                    i.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                    i.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.my_party))
                    i.putExtra(Intent.EXTRA_STREAM, uri)
                    requireActivity().startActivityForResult(i, 99)
                }
            } catch (e: Exception) {
            }
        }


        // Same check and scan as the share button, but the player is left running, the intent is
        // started without a request code, and it is aimed at one app when that app is installed.
        view.findViewById<View>(R.id.llTikTok).setOnClickListener {
            if (!isVideoOk) {
                MainActivity.sendAnalyticsEvent("Share fail", "Share fail")
                Toast.makeText(context, resources.getString(R.string.no_video_sorry), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            try {
                MediaScannerConnection.scanFile(
                        MainActivity.activity,
                        arrayOf(AppConstants.getRawGameVideoPath(context)),
                        null
                ) { path, uri ->
                    MainActivity.sendAnalyticsEvent("Share", "Youtube")
                    val pm: PackageManager = MainActivity.activity!!.packageManager
                    val share = Intent(Intent.ACTION_SEND)
                    share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                    share.type = "video/*"
                    share.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                    share.putExtra(Intent.EXTRA_TEXT, requireActivity().resources.getString(R.string.my_party))
                    share.putExtra(Intent.EXTRA_STREAM, uri)
                    // Lists only activities that accept this exact intent; if several match the
                    // package id, the last one in the list is set, and with no match the intent
                    // keeps no package.
                    val resInfo = pm.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY)
                    for (i in resInfo.indices) {
                        val info = resInfo[i]
                        val packageName: String? = info.activityInfo.packageName
                        if (packageName != null && packageName.contains("com.zhiliaoapp.musically")) { //если тикток
                            share.setPackage(packageName)
                        }
                    }
                    requireActivity().startActivity(share)
                }
            } catch (e: Exception) {
            }
        }



        view.findViewById<View>(R.id.llHome).setOnClickListener { onBackPressed() }

        // Created on the main thread, so every delayed run of the row runnable also happens there.
        val handler = Handler()
        // Adds one result row every 500 ms, scrolling to the bottom each time
        object : Runnable {
            private var i = 0

            override fun run() {
                if (!runKiller) {
                    // If the fragment has lost its activity, nothing is posted again, so the row
                    // chain stops for good.
                    if (activity != null) {
                        // An empty list adds no rows; the loop stops once every answer has its row.
                        if (answers.size <= i) return
                        val answer = answers[i]
                        val row = inflater.inflate(R.layout.result_row, null) as TextView
                        row.typeface = rowFont
                        row.text = answer.question
                        var color = Color.WHITE
                        // 0 shows red, 1 green and 2 yellow; any other value leaves the row white.
                        when (answer.answer) {
                            0 -> color = resources.getColor(R.color.red)
                            1 -> color = resources.getColor(R.color.green)
                            2 -> color = resources.getColor(R.color.yellow)
                        }
                        row.setTextColor(color)
                        containerll!!.addView(row)

                        // Advanced before the end check, so i counts the rows already added.
                        i++
                        scrollView!!.post { scrollView!!.fullScroll(View.FOCUS_DOWN) }

                        // With three answers, rows appear at 0, 500 and 1000 ms; after the third,
                        // i is 3, runKiller turns true, and the run still posted for 1500 ms does
                        // nothing.
                        if (i >= answers.size) {
                            handler.removeCallbacks(this)
                            runKiller = true
                            addFreeSpaceBelow(view, inflater)
                        }
                        handler.postDelayed(this, 500)
                    }
                }
            }
        }.run()

        return view
    }

    /**
     * Runs once per view, from onCreateView, so the surface callback is added once; the pre-draw
     * listener removes itself on its first frame.
     */
    private fun setVideo() {
        // Waits for the first frame so the surface has a measured width to size against.
        surfaceView!!.viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        if (requireActivity() != null) {
                            surfaceView!!.viewTreeObserver.removeOnPreDrawListener(this)
                            val finalHeight: Int
                            val startWidth = surfaceView!!.measuredWidth
                            val display = requireActivity().windowManager.defaultDisplay
                            val videoDimension = IntArray(2)
                            videoDimension[0] = display.width
                            videoDimension[1] = display.height
                            val screenRatio = videoDimension[0].toFloat() / videoDimension[1].toFloat()

                            // Height is the surface width times the display's width-to-height
                            // ratio; a 1080-pixel-wide surface on a 1080 by 1920 display gives
                            // 1080 × 0.5625 = 607.
                            finalHeight = (startWidth.toFloat() * screenRatio).toInt()

                            // The cast holds only while the surface sits directly in a
                            // RelativeLayout.
                            val p = surfaceView!!.layoutParams as RelativeLayout.LayoutParams
                            p.height = finalHeight
                            surfaceView!!.layoutParams = p

                            val surfaceHolder = surfaceView!!.holder
                            surfaceHolder.addCallback(object : SurfaceHolder.Callback {
                                override fun surfaceCreated(holder: SurfaceHolder) {
                                    // A fresh player for each surface; the previous one was
                                    // released in surfaceDestroyed.
                                    mediaPlayer = MediaPlayer()


                                    // A failed setDataSource marks the video unusable, yet prepare
                                    // is still tried below.
                                    isVideoOk = try {
                                        mediaPlayer!!.setDataSource(AppConstants.getRawGameVideoPath(context))
                                        true
                                    } catch (e: Exception) {
                                        Log.e("MyLog", e.toString())
                                        false
                                    }

                                    // Synchronous prepare; an IOException marks the video
                                    // unusable, while an IllegalStateException leaves isVideoOk as
                                    // it was.
                                    try {
                                        mediaPlayer!!.prepare()
                                    } catch (e: IllegalStateException) {
                                        e.printStackTrace()
                                    } catch (e: IOException) {
                                        isVideoOk = false
                                        e.printStackTrace()
                                        Log.e("MyLog", e.toString())
                                    }

                                    mediaPlayer!!.setOnPreparedListener {
                                        try {
                                            // Playback starts, looping, only while isVideoStarted
                                            // is false, so at most once per surface.
                                            if (!isVideoStarted) {
                                                // Binds output to the holder captured when this
                                                // surface was created, then loops the video.
                                                mediaPlayer!!.setDisplay(surfaceHolder)
                                                mediaPlayer!!.isLooping = true
                                                mediaPlayer!!.start()
                                                isVideoStarted = true
                                            }
                                        } catch (iae: Exception) {
                                        }
                                    }
                                }

                                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                                    Log.d("MyLog", "Changed!!!!")
                                }

                                override fun surfaceDestroyed(holder: SurfaceHolder) {
                                    // Releasing with the surface and clearing the flag lets the
                                    // next surfaceCreated build and start a new player.
                                    resetPlayer()
                                    isVideoStarted = false
                                }
                            })

                        }
                        return true
                    }

                })


    }

    private fun addFreeSpaceBelow(containerView: View, inflater: LayoutInflater) {
    }

    fun onBackPressed() {
        // Releases the player before the lobby screen takes over, so playback does not continue
        // behind it.
        resetPlayer()
        MainActivity.openLobbyFragment()
    }

    /**
     * A player in an invalid state for reset or release throws IllegalStateException, which is
     * caught here; the field is cleared afterwards.
     */
    private fun resetPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer!!.reset()
                mediaPlayer!!.release()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            // With the field null, later calls from the home button, the share button or
            // surfaceDestroyed skip the reset.
            mediaPlayer = null
        }
    }

    private fun getShareIntent(): Intent {
        val i = Intent(Intent.ACTION_SEND)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        i.type = "video/*"
        i.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
        i.putExtra(Intent.EXTRA_TEXT, requireActivity().resources.getString(R.string.my_party))
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse(AppConstants.getRawGameVideoPath(context)))
        return i
    }

    companion object {

        /**
         * One list for every instance, holding the answers from the latest newInstance call.
         */
        private val answers: ArrayList<Answer>

        init {
            answers = ArrayList()
        }

        /**
         * Clears and refills the shared list, so a later call also changes what an earlier
         * fragment would show; the event reports the answer count as text.
         */
        fun newInstance(answers: ArrayList<Answer>): GameResultsFragment {
            val ret = GameResultsFragment()
            this.answers.clear()
            this.answers.addAll(answers)
            //auditing:
            MainActivity.sendAnalyticsEvent("Finished. Answers Played", "" + answers.size)
            return ret
        }

    }

}
