package com.brinoto.headsup

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startShowsLobbyInContainerAndTitleOverIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val lobby = main.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(lobby is LobbyFragment)
        assertTrue(lobby!!.view!!.findViewById<android.view.View>(R.id.panelCartoon).isShown)

        val title = shadowOf(main).nextStartedActivity
        assertEquals(TitleActivity::class.java.name, title.component!!.className)
        val titleActivity = Robolectric.buildActivity(TitleActivity::class.java, title).setup().get()
        assertTrue(titleActivity.findViewById<android.view.View>(R.id.tvAppName).isShown)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        assertTrue(titleActivity.isFinishing)
    }
}
