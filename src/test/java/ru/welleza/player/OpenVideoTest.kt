/*
 * Drives PlayerActivity through ACTION_VIEW intents under Robolectric and checks what a user sees:
 * the title view, the player's position and playing state, and the latest toast. One test plays a
 * file, closes it, and reopens it through a content URI to check that the saved position is
 * offered back.
 */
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

/** A video opened from another app. */
@RunWith(RobolectricTestRunner::class)
class OpenVideoTest {
    /**
     * A fresh folder for each test holds the media files that the test opens.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test fun viewIntentPlaysTheFileWithItsTitle() {
        val file = Host.media(tmp.root, "film.mp4")
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, Host.view(file))
            .setup().get()
        // The title is read only after a second of advanced time, not right after setup.
        Host.advance(1_000)
        assertEquals("film.mp4", activity.findViewById<TextView>(R.id.title).text.toString())
        // Five seconds later the position must have moved at least four seconds, so playback keeps
        // pace with the clock, with one second of slack.
        val before = activity.player!!.currentPosition
        Host.advance(5_000)
        assertTrue(activity.player!!.isPlaying)
        assertTrue(activity.player!!.currentPosition >= before + 4_000)
    }

    /** From a file manager: the provider names it, and a position saved under file:// (name|size) resumes. */
    @Test fun contentUriPlaysAndResumesTheSameFile() {
        val file = Host.media(tmp.root, "film.mp4")
        // The first visit plays the plain file for 40 s, then runs pause, stop and destroy, and
        // the test expects the position to be saved at that point.
        Host.play(Host.view(file)).apply { Host.advance(40_000) }.pause().stop().destroy()
        // Uses the same path behind a content URI with authority "files"; the record saved under
        // the file URI must still be found.
        val a = Host.play(Host.view("content://files" + file.path)).get()
        assertEquals("film.mp4", Host.text(a, R.id.title))
        assertEquals("Продолжаем с 0:40", ShadowToast.getTextOfLatestToast())
        Host.advance(2_000)
        // Worked number: the 40 s resume point plus the 2 s advanced here gives about 42.5 s,
        // checked within 1 s.
        assertEquals(42.5, a.player!!.currentPosition / 1000.0, 1.0)
    }

    @Test fun nothingToOpenToastsAndFinishes() {
        // A VIEW intent with no data runs only create(), and the toast and isFinishing are checked
        // right after it.
        val activity = Robolectric.buildActivity(
            PlayerActivity::class.java, Intent(Intent.ACTION_VIEW)
        ).create().get()
        assertEquals("Нечего открывать", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
