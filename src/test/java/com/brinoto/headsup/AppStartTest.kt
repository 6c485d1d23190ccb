/*
 * Tests the app's start: MainActivity shows LobbyFragment in its container and starts
 * TitleActivity over it, which closes itself after a set delay. permissions holds the six
 * permissions MainActivity is expected to request when they are missing. One test walks through
 * the warning dialog, the request and a partial refusal; another checks that no dialog appears
 * when all are granted. The last test runs in Russian: there the first title screen shows the
 * intro video surface and stores that the video was shown, and a second title screen leaves the
 * surface hidden.
 */
package com.brinoto.headsup

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.brinoto.headsup.TestApp.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * The requested permissions are compared as a set, so the order of this array does not matter.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET)

    @Test
    fun startShowsLobbyInContainerAndTitleOverIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val lobby = main.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(lobby is LobbyFragment)
        assertTrue(lobby!!.view!!.findViewById<View>(R.id.panelCartoon).isShown)

        // MainActivity starts TitleActivity itself; Robolectric only records the intent, so the
        // title is built from it below.
        val title = shadowOf(main).nextStartedActivity
        assertEquals(TitleActivity::class.java.name, title.component!!.className)
        val titleActivity = Robolectric.buildActivity(TitleActivity::class.java, title).setup().get()
        assertTrue(titleActivity.findViewById<View>(R.id.tvAppName).isShown)
        assertEquals(View.GONE, titleActivity.findViewById<View>(R.id.surfaceView).visibility)
        // The title closes after 4000 ms but by 6000 ms: it is still open at 4 s and finishing 2 s
        // later.
        idle(4000)
        assertFalse(titleActivity.isFinishing)
        idle(2000)
        assertTrue(titleActivity.isFinishing)
    }

    @Test
    fun titleClosingAsksForMissingPermissionsAndEachRefusalToasts() {
        // With grantPermissions false the permissions stay missing, so the warning dialog comes
        // up.
        val main = TestApp.start(grantPermissions = false)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(main.getString(R.string.warning_permissions_descript),
                dialog.findViewById<android.widget.TextView>(R.id.tvvo)!!.text.toString())
        // The positive button leads to the permission request made with
        // MainActivity.PERMISSIONS_REQUEST.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(MainActivity.PERMISSIONS_REQUEST, request.requestCode)
        assertEquals(permissions.toSet(), request.requestedPermissions.toSet())

        // Two of the six are denied, camera and audio, so two toasts are expected, the last being
        // grants_not_received_exit.
        val results = IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED }
        results[0] = PackageManager.PERMISSION_DENIED
        results[1] = PackageManager.PERMISSION_DENIED
        main.onRequestPermissionsResult(MainActivity.PERMISSIONS_REQUEST, permissions, results)
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(main.getString(R.string.grants_not_received_exit), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noPermissionDialogWhenAllAreGranted() {
        TestApp.start()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    @Config(qualifiers = "ru")
    fun firstStartInRussianPlaysTheIntroOnceThenCloses() {
        // Every media source reports a 2000 ms length with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(2000, 0) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(main).nextStartedActivity
        val title = Robolectric.buildActivity(TitleActivity::class.java, intent).setup().get()
        val surface = title.findViewById<android.view.SurfaceView>(R.id.surfaceView)
        assertEquals(View.VISIBLE, surface.visibility)
        // The shown flag is saved as soon as the title sets up the video, before anything plays.
        assertTrue(MainActivity.sPref!!.getBoolean("VIDEO_INSTRUCT_SHOWN_KEY", false))

        // A pre-draw, followed by the fake holder's surfaceCreated callbacks, makes the surface
        // ready; playback starts only after that.
        surface.viewTreeObserver.dispatchOnPreDraw()
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        idle(1000)
        assertTrue(title.mediaPlayer.isPlaying)
        assertFalse(title.isFinishing)
        // Once 5 s have passed since the surface was created, the title is finishing.
        idle(4000)
        assertTrue(title.isFinishing)

        // A second title built from the same intent finds the flag set and keeps the surface
        // hidden.
        val second = Robolectric.buildActivity(TitleActivity::class.java, intent).setup().get()
        assertEquals(View.GONE, second.findViewById<View>(R.id.surfaceView).visibility)
    }
}
