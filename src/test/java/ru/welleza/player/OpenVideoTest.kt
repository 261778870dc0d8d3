package ru.welleza.player

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 1: a video opened from another app. */
@RunWith(RobolectricTestRunner::class)
class OpenVideoTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun viewIntentPlaysTheFileWithItsTitle() {
        val file = Host.media(tmp.root, "film.mp4")
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, Host.view(file))
            .setup().get()
        Host.advance(1_000)
        assertEquals("film.mp4", activity.findViewById<TextView>(R.id.title).text.toString())
        val before = activity.player!!.currentPosition
        Host.advance(5_000)
        assertTrue(activity.player!!.isPlaying)
        assertTrue(activity.player!!.currentPosition >= before + 4_000)
    }

    @Test fun nothingToOpenToastsAndFinishes() {
        val activity = Robolectric.buildActivity(
            PlayerActivity::class.java, Intent(Intent.ACTION_VIEW)
        ).create().get()
        assertEquals("Нечего открывать", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
