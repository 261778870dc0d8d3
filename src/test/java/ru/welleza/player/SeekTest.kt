/*
 * Checks seeking on a one-hour video through Host.key: taps, held keys with growing steps, digit
 * keys, skip keys, and the overlay with its big seek text, time labels and progress bar. Each test
 * starts on a freshly opened activity. pos, big and overlay re-read the player and the views every
 * time they are used, so they always reflect the current state.
 */
package ru.welleza.player

import android.view.KeyEvent
import android.view.KeyEvent.*
import android.view.View
import android.widget.ProgressBar
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Seeking with the remote, the play keys and the overlay, on a one-hour video. */
@RunWith(RobolectricTestRunner::class)
class SeekTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var a: PlayerActivity
    /**
     * Position in seconds as a Double, for assertions with a tolerance.
     */
    private val pos get() = a.player!!.currentPosition / 1000.0
    private val big get() = Host.text(a, R.id.seek_big)
    private val overlay get() = a.findViewById<View>(R.id.overlay).visibility

    @Before fun open() {
        // Frames do not move the clock, so a hold's repeats come exactly every REPEAT_MS.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        a = Host.play(Host.view(Host.media(tmp.root, "hour.mp4", "hour.mp4"))).get()
    }

    /**
     * Holds the key for ms and returns how many seconds the position moved across the hold.
     */
    private fun hold(code: Int, ms: Long): Double {
        val from = pos
        Host.key(a, code, ms)
        return pos - from
    }

    @Test fun tapsJumpsAndBounds() {
        // Right, fast forward and left net 60 s, and the result is expected at 60.8 s within 1 s.
        Host.key(a, KEYCODE_DPAD_RIGHT); Host.key(a, KEYCODE_MEDIA_FAST_FORWARD); Host.key(a, KEYCODE_DPAD_LEFT)
        assertEquals(60.8, pos, 1.0)
        // Two 60 s rewinds from about a minute stop at 0:00, and the big text shows the step and
        // where it lands.
        Host.key(a, KEYCODE_MEDIA_REWIND); Host.key(a, KEYCODE_MEDIA_REWIND)
        assertEquals("−1:00  →  0:00", big)
        // Worked number: digit 5 goes to 50% of the hour, which is 1800 s, and the progress bar
        // reads 500, so its scale runs to 1000.
        Host.key(a, KEYCODE_5)
        assertEquals(1800.0, pos, 1.0)
        assertEquals("30:00 1:00:00 500", Host.text(a, R.id.time_now) + " " + Host.text(a, R.id.time_total) + " " +
            a.findViewById<ProgressBar>(R.id.progress).progress)
        // Skip backward from 30:00 ends at 0.
        Host.key(a, KEYCODE_MEDIA_SKIP_BACKWARD)
        assertEquals(0.0, pos, 1.0)
        // Digit 9 goes to 54:00, and six 60 s fast forwards run into the end at 1:00:00, which
        // finishes the activity.
        Host.key(a, KEYCODE_9)
        repeat(6) { Host.key(a, KEYCODE_MEDIA_FAST_FORWARD) }
        assertEquals("+1:00  →  1:00:00", big)
        assertTrue(a.isFinishing)
    }

    /** Steps of 10 s, then 30 s from 1.5 s held, 60 s from 3 s, 5 min from 6 s; one seek on release, within 0..end. */
    @Test fun holdStepsGrowAndSeekOnRelease() {
        // Held 300 ms near the start, the target is already clamped at 0:00, and the big text
        // shows the hold arrows.
        Host.key(a, KEYCODE_DPAD_LEFT, 300, release = false)
        assertEquals("◀◀  −0:00  →  0:00", big)
        a.dispatchKeyEvent(KeyEvent(ACTION_UP, KEYCODE_DPAD_LEFT))
        // After a one-second hold the target reads 0:50, but the player has not moved yet.
        Host.key(a, KEYCODE_DPAD_RIGHT, 1_000, release = false)
        assertTrue(big.endsWith("→  0:50"))
        assertEquals(1.1, pos, 1.0)
        a.dispatchKeyEvent(KeyEvent(ACTION_UP, KEYCODE_DPAD_RIGHT))
        // Releasing makes the single seek to 50 s.
        Host.advance(100)
        assertEquals(50.0, pos, 1.0)
        Host.advance(3_000)
        assertEquals(View.GONE, overlay)
        // Worked numbers: a 2 s hold adds 160 s of 10 s and then 30 s steps, while a 6.4 s hold
        // adds 2080 s once the 60 s and 5-minute steps come in.
        assertEquals(160.0, hold(KEYCODE_DPAD_RIGHT, 2_000), 1.0)
        assertEquals(2_080.0, hold(KEYCODE_DPAD_RIGHT, 6_400), 1.0)
        // From about 2290 s another 6.4 s hold would pass the end, so the target stops at 1:00:00.
        Host.key(a, KEYCODE_DPAD_RIGHT, 6_400, release = false)
        assertTrue(big.endsWith("→  1:00:00"))
    }

    @Test fun playKeysAndTheOverlay() {
        val p = a.player!!
        // While playing, the overlay hides after 3 s.
        Host.advance(3_000)
        assertEquals(View.GONE, overlay)
        Host.key(a, KEYCODE_DPAD_UP)
        assertEquals(View.VISIBLE, overlay)
        // With the overlay shown, BACK only hides it and does not leave.
        Host.key(a, KEYCODE_BACK)
        assertEquals(View.GONE, overlay)
        assertFalse(a.isFinishing)
        p.seekTo(600_000) // rebuffers while playing
        // 3.5 s later the overlay is still hidden, so a rebuffer alone does not bring it up.
        Host.advance(3_500)
        assertEquals(View.GONE, overlay)
        // Each of the three keys toggles play and pause, so after all three the player is paused.
        for (k in listOf(KEYCODE_DPAD_CENTER, KEYCODE_SPACE, KEYCODE_MEDIA_PLAY_PAUSE)) {
            val was = p.isPlaying
            Host.key(a, k)
            assertNotEquals(was, p.isPlaying)
        }
        val at = pos
        // While paused the overlay comes back showing the pause mark, and the position holds
        // within 0.1 s.
        Host.advance(5_000)
        assertEquals(View.VISIBLE, overlay)
        assertEquals("❚❚", Host.text(a, R.id.state))
        assertEquals(at, pos, 0.1)
        // PLAY hides the overlay again after 3 s, PAUSE stops playback, and STOP finishes the
        // activity.
        Host.key(a, KEYCODE_MEDIA_PLAY)
        Host.advance(3_000)
        assertTrue(p.isPlaying)
        assertEquals(View.GONE, overlay)
        Host.key(a, KEYCODE_MEDIA_PAUSE)
        assertFalse(p.isPlaying)
        Host.key(a, KEYCODE_MEDIA_STOP)
        assertTrue(a.isFinishing)
    }
}
