/*
 * Tests the category card in the lobby. The greyOutForDialog view stays GONE until a category
 * panel is clicked. The click fills the shared card with that category's header, description,
 * image and background. Either the card's back arrow or the Back key hides it again, but only
 * after looper time has passed.
 */
package com.brinoto.headsup

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinoto.headsup.TestApp.click
import com.brinoto.headsup.TestApp.find
import com.brinoto.headsup.TestApp.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LobbyCardTest {

    @Test
    fun panelOpensItsCardAndBackArrowOrBackKeyClosesIt() {
        val main = TestApp.start()
        val card = find<View>(main, R.id.greyOutForDialog)
        assertEquals(View.GONE, card.visibility)

        click(main, R.id.panelCartoon)
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals(main.getString(R.string.anim_heroes), find<TextView>(main, R.id.tvDialogHeader).text.toString())
        assertEquals(main.getString(R.string.mult_description), find<TextView>(main, R.id.tvDialogDescription).text.toString())
        // createdFromResId tells which drawable resource the image was loaded from.
        assertEquals(R.drawable.image_card_mult, shadowOf(find<ImageView>(main, R.id.ivDialog).drawable).createdFromResId)
        assertEquals(R.drawable.bg_dialog_mult, shadowOf(find<View>(main, R.id.dialog).background).createdFromResId)

        click(main, R.id.ivBack)
        // The card does not hide at the moment of the click; 300 ms of looper time lets the hide
        // take effect.
        idle(300)
        assertEquals(View.GONE, card.visibility)

        // A second panel reuses the same card and fills it with its own header.
        click(main, R.id.panelGot)
        assertEquals(main.getString(R.string.got), find<TextView>(main, R.id.tvDialogHeader).text.toString())
        main.onBackPressed()
        idle(300)
        assertEquals(View.GONE, card.visibility)
        assertFalse(main.isFinishing) // Back closed the card, not the game
    }
}
