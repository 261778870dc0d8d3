/*
 * Checks how PlayerActivity builds and walks its playlist: either the opened file's folder in
 * natural name order, or the caller's EXTRA_PLAYLIST. It covers channel and media keys, the
 * on-screen buttons, the end-of-file countdown and a new VIEW intent. The checks read the title
 * line, the latest toast and the path of the current media item. Files are created by f from a
 * resource, clip.mp4 unless named.
 */
package ru.welleza.player

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent.*
import android.view.View
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The folder, or the caller's list, as the playlist. */
@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    @get:Rule val tmp = TemporaryFolder()
    private fun f(name: String, res: String = "clip.mp4") = Host.media(tmp.root, name, res)
    private fun title(a: PlayerActivity) = Host.text(a, R.id.title)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The path of the current item's URI shows which file actually plays, independent of the
     * title.
     */
    private fun playing(a: PlayerActivity) = a.player!!.currentMediaItem!!.localConfiguration!!.uri.path

    @Test fun folderKeysAndMenuSwitchFiles() {
        // ep10 and ep1 are created before ep2, so the expected order ep1, ep2, ep10 comes from
        // natural sorting, not from creation.
        f("ep10.mp4"); f("ep1.mp4")
        val a = Host.play(Host.view(f("ep2.mp4"))).get()
        // The title reads "position of count · name", counting from 1.
        assertEquals("2 из 3 · ep2.mp4", title(a))
        Host.key(a, KEYCODE_CHANNEL_UP)
        assertEquals("3 из 3 · ep10.mp4", title(a))
        Host.key(a, KEYCODE_MEDIA_NEXT)
        assertEquals("Это последняя в папке", toast())
        // PREVIOUS then CHANNEL_DOWN go from the third file to the second and then the first.
        Host.key(a, KEYCODE_MEDIA_PREVIOUS); Host.key(a, KEYCODE_CHANNEL_DOWN)
        assertEquals(File(tmp.root, "ep1.mp4").path, playing(a))
        a.findViewById<View>(R.id.btn_prev).performClick()
        assertEquals("Это первая в папке", toast())
        a.findViewById<View>(R.id.btn_next).performClick()
        assertEquals("2 из 3 · ep2.mp4", title(a))
    }

    /** Natural order; the asked file stays in the list, whatever its extension or URI spelling. */
    @Test fun siblingsInNaturalOrderKeepTheAskedFile() {
        // a.txt is left out, while ep3.xyz stays in because it is the file asked for; ep02 sorts
        // before ep2.
        listOf("ep10.mp4", "ep2.mkv", "EP1.avi", "ep02.mp4", "a.txt", "ep3.xyz").forEach { f(it) }
        assertEquals("EP1.avi ep02.mp4 ep2.mkv ep3.xyz ep10.mp4",
            Storage.siblings(File(tmp.root, "ep3.xyz")).joinToString(" ") { it.name })
        for (file in listOf(File(tmp.root, "ep3.xyz"), f("ep 4.mp4")))
            assertEquals(file.path, playing(Host.play(Intent(Intent.ACTION_VIEW, Uri.parse("file://" + file.path))).get()))
    }

    @Test fun endOfFileCountsDownAndPlaysTheNext() {
        val files = (1..3).map { f("s$it.mp4", "short.mp4") }
        val a = Host.play(Host.view(files[0])).get()
        // Worked timeline: after 12 s the panel counts 5, 4 s later it counts 1, and one more
        // second starts s2 playing, so the count ticks once a second.
        Host.advance(12_000)
        assertEquals("Следующая через 5: s2.mp4", Host.text(a, R.id.next_title))
        Host.advance(4_000)
        assertEquals("Следующая через 1: s2.mp4", Host.text(a, R.id.next_title))
        Host.advance(1_000)
        assertEquals(files[1].path, playing(a))
        assertTrue(a.player!!.isPlaying)
    }

    /** OK plays the next at once, another key stops the countdown for the menu, BACK leaves; the last file closes. */
    @Test fun countdownKeysAndTheLastFile() {
        val files = (1..3).map { f("s$it.mp4", "short.mp4") }
        val a = Host.play(Host.view(files[1])).get()
        // Fast forward on the short clip is expected to reach its end and start the countdown,
        // which OK then cuts short.
        Host.key(a, KEYCODE_MEDIA_FAST_FORWARD)
        Host.key(a, KEYCODE_DPAD_CENTER)
        assertEquals(files[2].path, playing(a))
        // Back to s2 and its end again; LEFT stops the countdown and shows the menu, and 6 s later
        // s2 is still current with the panel gone.
        Host.key(a, KEYCODE_CHANNEL_DOWN); Host.key(a, KEYCODE_MEDIA_FAST_FORWARD)
        Host.key(a, KEYCODE_DPAD_LEFT)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.menu).visibility)
        Host.advance(6_000)
        assertEquals(View.GONE, a.findViewById<View>(R.id.next_panel).visibility)
        assertEquals(files[1].path, playing(a))
        Host.key(a, KEYCODE_CHANNEL_DOWN); Host.key(a, KEYCODE_MEDIA_FAST_FORWARD)
        Host.key(a, KEYCODE_BACK)
        assertTrue(a.isFinishing)
        // On the last file there is no next item, so reaching the end finishes the activity.
        val last = Host.play(Host.view(files[2])).get()
        Host.key(last, KEYCODE_MEDIA_FAST_FORWARD)
        assertTrue(last.isFinishing)
    }

    /** The caller's list replaces the folder; a new VIEW intent plays at once, the old position saved. */
    @Test fun callerListAndNewIntent() {
        val (x, y) = listOf(f("x.mp4"), f("y.mp4"))
        val sub = File(tmp.root, "y.en.srt").apply { writeText("1\n00:00:00,000 --> 00:00:05,000\nHi\n") }
        // z.mp4 is the file opened but not in the caller's list; index 1 picks y.mp4, and the
        // subtitle list matches items by position, with an empty string meaning none.
        val c = Host.play(Host.view(f("z.mp4"))
            .putStringArrayListExtra(PlayerActivity.EXTRA_PLAYLIST, arrayListOf("file://$x", "file://$y"))
            .putExtra(PlayerActivity.EXTRA_PLAYLIST_INDEX, 1)
            .putStringArrayListExtra(PlayerActivity.EXTRA_PLAYLIST_SUBTITLES, arrayListOf("", "file://$sub")))
        val a = c.get()
        assertEquals("2 из 2 · y.mp4", title(a))
        assertEquals(sub.path, a.player!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single().uri.path)
        Host.advance(20_000)
        // The key is read before the new intent, while y.mp4 is still current.
        val key = a.resumeKey
        c.newIntent(Host.view(x))
        assertEquals(x.path, playing(a))
        // After the 20 s advanced here, y's saved position is expected near 20.5 s, within 1 s.
        assertEquals(20.5, a.resume.position(key) / 1000.0, 1.0)
    }
}
