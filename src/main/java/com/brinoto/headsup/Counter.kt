package com.brinoto.headsup

import android.content.Context

/**
 * Counts the app's starts: each one adds one to the launch count kept in the app's preferences.
 */
class Counter(context: Context) {
    init {
        val prefs = context.getSharedPreferences("com.brinoto.headsUp.Pref", Context.MODE_PRIVATE)
        prefs.edit().putInt("launches", prefs.getInt("launches", 0) + 1).apply()
    }
}
