package com.brinoto.headsup

import android.content.Context
import java.io.File

/**
 * The round's camera recording: one file in the app's external storage, written again by each round.
 * Throws when there is no external storage.
 */
object AppConstants {
    fun getRawGameVideoPath(context: Context?): String {
        val dir = context!!.getExternalFilesDir(null) ?: throw IllegalStateException("no external storage")
        return File(dir, "game_video.mp4").path
    }
}
