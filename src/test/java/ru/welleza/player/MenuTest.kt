/*
 * Plays ep2.mp4 from a folder that also holds ep1 and ep3 and drives PlayerActivity's control menu
 * with remote keys and button clicks through Host. The tests check focus, visibility, toasts and
 * player state. Host.key and Host.advance move the app's clock, so the menu's and the sleep
 * timer's timeouts pass without real waiting. open() starts a fresh activity on the same file, to
 * see what a new start reads back from the stored preferences.
 */
package ru.welleza.player

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.view.View
import androidx.media3.ui.AspectRatioFrameLayout.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The control menu and its aspect, sleep and info buttons. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var file: File
    private lateinit var a: PlayerActivity
    private fun v(id: Int) = a.findViewById<View>(id)
    private fun open() = Host.play(Host.view(file)).get()

    @Before fun start() {
        // The neighbours ep1 and ep3 give the "2 из 3" episode line checked in infoPanel.
        Host.media(tmp.root, "ep1.mp4"); Host.media(tmp.root, "ep3.mp4")
        file = Host.media(tmp.root, "ep2.mp4")
        a = open()
    }

    @Test fun menuKeys() {
        val menu = v(R.id.menu)
        Host.key(a, KEYCODE_MENU)
        assertTrue(v(R.id.btn_play).isFocused)
        Host.key(a, KEYCODE_DPAD_RIGHT)
        assertTrue(v(R.id.btn_stop).isFocused)
        // btn_prev lies three steps left of btn_stop.
        repeat(3) { Host.key(a, KEYCODE_DPAD_LEFT) }
        assertTrue(v(R.id.btn_prev).isFocused)
        // Each of these four keys hides the menu, and DOWN on the hidden menu brings it back with
        // focus on play.
        for (k in listOf(KEYCODE_BACK, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_MENU)) {
            Host.key(a, k)
            assertEquals(View.GONE, menu.visibility)
            Host.key(a, KEYCODE_DPAD_DOWN)
            assertTrue(v(R.id.btn_play).isFocused)
        }
        // Playback continues on key down; the play button acts only on key up.
        Host.key(a, KEYCODE_DPAD_CENTER, release = false)
        assertTrue(a.player!!.isPlaying)
        a.dispatchKeyEvent(KeyEvent(ACTION_UP, KEYCODE_DPAD_CENTER))
        assertFalse(a.player!!.isPlaying)
        assertEquals("Играть", Host.text(a, R.id.btn_play))
        // The menu hides itself within 3 s, and the paused activity keeps running.
        Host.advance(3_000)
        assertEquals(View.GONE, menu.visibility)
        assertFalse(a.isFinishing)
    }

    /** fit → zoom → fill → fit with a toast, remembered; a stored number wraps into the three modes. */
    @Test fun aspect() {
        for ((mode, name) in listOf(RESIZE_MODE_ZOOM to "увеличить", RESIZE_MODE_FILL to "растянуть", RESIZE_MODE_FIT to "вписать")) {
            v(R.id.btn_aspect).performClick()
            assertEquals(mode, a.playerView.resizeMode)
            assertEquals("Экран: $name", ShadowToast.getTextOfLatestToast())
        }
        // A fourth click stores zoom again, and a new activity reads it back.
        v(R.id.btn_aspect).performClick()
        assertEquals(RESIZE_MODE_ZOOM, open().playerView.resizeMode)
        // Taking fit, zoom and fill as 0, 1 and 2, a stored 4 wraps to 1 (zoom) and -1 wraps to 2
        // (fill).
        for ((stored, mode) in listOf(4 to RESIZE_MODE_ZOOM, -1 to RESIZE_MODE_FILL)) {
            a.prefs.edit().putInt("aspect", stored).commit()
            assertEquals(mode, open().playerView.resizeMode)
        }
    }

    @Test fun sleepTimer() {
        val dialog = { shadowOf(ShadowDialog.getLatestDialog() as AlertDialog) }
        // Opens the dialog and returns the row marked with ●; row 0 is marked while no timer runs.
        val marked = { v(R.id.btn_sleep).performClick(); dialog().items.indexOfFirst { it.startsWith("●") } }
        assertEquals(0, marked())
        assertEquals("○  15 мин ○  30 мин ○  60 мин ○  90 мин", dialog().items.drop(1).joinToString(" "))
        dialog().clickOnItem(1)
        assertEquals("Плеер уснёт через 15 мин", ShadowToast.getTextOfLatestToast())
        assertEquals(1, marked())
        dialog().clickOnItem(2)
        assertEquals(2, marked())
        // Setting 15 min again replaces the 30 min timer.
        dialog().clickOnItem(1)
        Host.key(a, KEYCODE_DPAD_CENTER) // paused, so the 10-minute clip does not end
        // 840 000 ms is 14 min, so the warning shows in seek_big a minute before the 15 min end.
        Host.advance(840_000L, 1_000)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sleep_warn), Host.text(a, R.id.seek_big))
        val at = a.player!!.currentPosition
        // During the warning a key only cancels the timer: RIGHT does not seek, and the position
        // stays the same.
        Host.key(a, KEYCODE_DPAD_RIGHT)
        assertEquals("Таймер сна отменён", ShadowToast.getTextOfLatestToast())
        assertEquals(at, a.player!!.currentPosition)
        // Passing the old 15 min mark finishes nothing, and the dialog marks row 0 again.
        Host.advance(120_000L, 1_000)
        assertFalse(a.isFinishing)
        assertEquals(0, marked())
        dialog().clickOnItem(1)
        v(R.id.btn_audio).performClick()
        dialog().clickOnItem(1) // passthrough off: a new player
        // The timer survives the new player. 830 000 plus 70 000 ms makes 15 min, so the activity
        // finishes; the stored position, about 70 s, counts only the time played after MEDIA_PLAY.
        Host.advance(830_000L, 1_000)
        Host.key(a, KEYCODE_MEDIA_PLAY)
        Host.advance(70_000)
        assertTrue(a.isFinishing)
        assertFalse(a.player!!.isPlaying)
        assertEquals(70.0, a.resume.position(a.resumeKey) / 1000.0, 2.0)
    }

    @Test fun infoPanel() {
        Host.key(a, KEYCODE_INFO)
        val info = Host.text(a, R.id.info)
        for (part in listOf("Плеер 0.3.8 (17)", "Видео:", "Декодер:", "Звук:", "Пропущено кадров: 0", "Буфер:",
            "Файл:     ep2.mp4", "Серия:    2 из 3"))
            assertTrue(part, part in info)
        // INFO toggles the panel off again, and btn_info opens it too.
        Host.key(a, KEYCODE_INFO)
        assertEquals(View.GONE, v(R.id.info).visibility)
        v(R.id.btn_info).performClick()
        assertEquals(View.VISIBLE, v(R.id.info).visibility)
    }
}
