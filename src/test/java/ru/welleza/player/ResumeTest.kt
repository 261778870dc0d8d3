/*
 * Checks that the playback position is saved per file and offered back. One test goes through
 * PlayerActivity and its resume toast; another calls ResumeStore directly for the 10 s threshold
 * and then checks that moving to the next file saves the old one.
 */
package ru.welleza.player

import android.net.Uri
import android.view.KeyEvent
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The position is kept per file and offered back. */
@RunWith(RobolectricTestRunner::class)
class ResumeTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun stoppedAt40sResumesThereWithTheToast() {
        val film = Host.media(tmp.root, "film.mp4")
        Host.play(Host.view(film)).apply { Host.advance(40_000) }.pause().stop().destroy()
        val a = Host.play(Host.view(film)).get()
        assertEquals("Продолжаем с 0:40", ShadowToast.getTextOfLatestToast())
        // The 40 s resume point plus the time since reopening is expected near 41 s.
        assertEquals(41.0, a.player!!.currentPosition / 1000.0, 1.0)
    }

    /** Under 10 s starts from 0 silently (the last 5 s: HelpersTest); switching files saves the old one. */
    @Test fun thresholdsAndSwitching() {
        val r = ResumeStore(RuntimeEnvironment.getApplication())
        // 9_999 ms is just below the threshold and 10_000 reaches it; the last argument is 0 in
        // both calls.
        r.save("s", Uri.EMPTY, "t", 9_999, 0)
        assertFalse(r["s"]!!.resumable)
        r.save("s", Uri.EMPTY, "t", 10_000, 0)
        assertTrue(r["s"]!!.resumable)

        val one = Host.media(tmp.root, "ep1.mp4")
        Host.media(tmp.root, "ep2.mp4")
        // A record under ep1's keyFor key at 9_999 ms: the player must start near 0 and show no
        // toast.
        r.save(r.keyFor(one), Uri.fromFile(one), "ep1", 9_999, 600_000)
        val a = Host.play(Host.view(one)).get()
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals(0.5, a.player!!.currentPosition / 1000.0, 0.5)
        Host.advance(15_000)
        // Moving to ep2 with CHANNEL_UP saves ep1's position at about 15.5 s.
        Host.key(a, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals(15.5, r.position(r.keyFor(one)) / 1000.0, 1.0)
    }
}
