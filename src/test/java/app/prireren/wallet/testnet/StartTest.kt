/*
 * Launches from the launcher intent with no wallet, then checks the landing page's texts and its
 * two images, read at each bitmap's centre pixel.
 */
package app.prireren.wallet.testnet

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun launcherOpensLanding() {
        val app = launch().get()
        listOf("Prireren Wallet", "Create a test wallet", "Restore from paper").forEach { assertTrue(it, app.shows(it)) }
        // The header icon and the vault picture, in that order, show their own placeholder colours.
        val centres = app.views().filterIsInstance<ImageView>().map { (it.drawable as BitmapDrawable).bitmap.run { getPixel(width / 2, height / 2) } }
        // views() is depth-first, which puts the header icon first. Every ImageView here must hold
        // a BitmapDrawable, or the cast fails.
        assertEquals(listOf(0xFFFFA38D.toInt(), 0xFF78C8BE.toInt()), centres)
    }
}
