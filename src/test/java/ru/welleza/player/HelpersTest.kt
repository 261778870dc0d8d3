/*
 * Tests the helpers directly on the application context: stored and caller themes and their
 * colors, time and size formats, folder listing and subtitle lookup, and the resume store's keys,
 * done rule and recent list. files() builds the test trees in a temporary folder, and expected
 * values are literal strings, so these tests pin the exact output formats.
 */
package ru.welleza.player

import android.net.Uri
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import ru.welleza.player.theme.DragonTheme
import ru.welleza.player.theme.DragonTheme.Companion.current
import ru.welleza.player.theme.DragonTheme.Companion.fromCaller
import java.io.File

/** The public helpers on their own, and the theme from a caller. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private fun files(vararg names: String) = names.forEach {
        // A name with a dot after its first character becomes a file holding its own name; any
        // other name becomes a folder. So ".hidden" is a folder and "LOST.DIR" is a file.
        File(tmp.root, it).apply { if ('.' in it.drop(1)) writeText(it) else mkdirs() }
    }
    /**
     * Masks off the alpha byte and prints six hex digits per color.
     */
    private fun hex(c: IntArray) = c.joinToString(" ") { "%06X".format(it and 0xFFFFFF) }

    @Test fun callerThemeStylesThePlayerAndIsRemembered() {
        val intent = Host.view(Host.media(tmp.root, "film.mp4")).putExtra("theme", "kids")
        val a = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        // The same 16335C that heads the KIDS row of colors below.
        assertEquals(0xFF16335C.toInt(), a.theme.obtainStyledAttributes(intArrayOf(R.attr.dragonBgColor)).getColor(0, 0))
        assertEquals(DragonTheme.KIDS, fromCaller(app))
        assertEquals(DragonTheme.KIDS, current(app))
    }

    @Test fun themePickedHereWinsOverTheCallerUntilFollowCaller() {
        assertEquals(DragonTheme.DRAGON, current(app))
        DragonTheme.pick(app, DragonTheme.STRICT)
        DragonTheme.acceptFromCaller(app, "soft")
        // "glow" is not a theme key, so the caller theme stays SOFT.
        DragonTheme.acceptFromCaller(app, "glow")
        assertEquals(DragonTheme.STRICT, current(app))
        assertEquals(DragonTheme.SOFT, fromCaller(app))
        // Clears the pick made here, so current falls back to the caller's theme.
        DragonTheme.followCaller(app)
        assertEquals(DragonTheme.SOFT, current(app))
        assertFalse(DragonTheme.pickedHere(app))
        // An unknown key stored directly makes current fall back to DRAGON.
        app.getSharedPreferences(DragonTheme.PREFS, 0).edit().putString(DragonTheme.KEY_THEME, "glow").commit()
        assertEquals(DragonTheme.DRAGON, current(app))
        // byKey is case-sensitive: "Kids" and null both give null.
        assertEquals(listOf(DragonTheme.KIDS, null, null), listOf("kids", "Kids", null).map(DragonTheme::byKey))
        assertEquals(listOf("1B0F0A E5532D FFB23E FFF3E6 C9A893", "101418 4A90D9 9FB7CC EDF1F5 8E9AA6",
            "16335C 3CC45A FFD83D FFFFFF BFD7FF", "2B2430 C98BB9 E8B4A0 F7EEF5 B3A2B0"),
            DragonTheme.values().map { hex(DragonTheme.colors(app, it)) })
    }

    @Test fun fmtTimeAndSizeAtTheirBoundaries() {
        // Times under a second, and -1, print 0:00. Hours appear from 3 600 000 ms on, and 5 025
        // 000 ms is 1 h 23 min 45 s.
        assertEquals(listOf("0:00", "0:00", "0:59", "1:00", "59:59", "1:00:00", "1:23:45"),
            listOf(-1L, 999, 59_999, 60_000, 3_599_999, 3_600_000, 5_025_000).map(Fmt::time))
        // Gigabytes get one decimal: 4 509 715 661 / 1 073 741 824 ≈ 4.2.
        assertEquals(listOf("1023 Б", "1 КБ", "1 МБ", "850 МБ", "1.0 ГБ", "4.2 ГБ"),
            listOf(1023L, 1024, 1L shl 20, 850L shl 20, 1L shl 30, 4_509_715_661).map(Fmt::size))
    }

    @Test fun storageListsFoldersPinnedFirstAndOnlyVideos() {
        files("zeta", "Alpha", "Видео", "Download", "Movies", ".hidden", "Android", "LOST.DIR",
            "b.mkv", "A.mp4", "c.MP4", "notes.txt", "ep10.avi", "ep2.avi")
        // Movies, Download and Видео are pinned first, then other folders in case-insensitive
        // order, then videos with any case of extension. The .hidden and Android folders are left
        // out, and notes.txt and the file LOST.DIR are not videos.
        assertEquals(listOf("Movies", "Download", "Видео", "Alpha", "zeta", "A.mp4", "b.mkv", "c.MP4", "ep10.avi", "ep2.avi"),
            Storage.list(tmp.root)!!.map { it.name })
        // A missing folder gives null, which BrowseActivity shows as not readable.
        assertNull(Storage.list(File(tmp.root, "gone")))
        files("b.vtt", "b.ass")
        assertEquals("b.vtt", Storage.sidecarSubtitle(File(tmp.root, "b.mkv"))!!.name)
        files("b.srt")
        // .vtt wins over .ass, and .srt wins over both once it exists.
        assertEquals("b.srt", Storage.sidecarSubtitle(File(tmp.root, "b.mkv"))!!.name)
        assertNull(Storage.sidecarSubtitle(File(tmp.root, "A.mp4")))
    }

    @Test fun resumeStoreKeysDoneRuleTracksAndRecent() {
        val store = ResumeStore(app)
        val film = Host.media(tmp.root, "film.mp4")
        val content = Uri.parse("content://docs/film")
        shadowOf(app.contentResolver).setCursor(content, RoboCursor().apply {
            setColumnNames(listOf("_display_name", "_size")); setResults(arrayOf(arrayOf("film.mp4", film.length())))
        })
        val key = store.keyFor(Uri.fromFile(film))
        assertEquals("f:film.mp4|${film.length()}", key)
        assertEquals(key, store.keyFor(content))
        // A file that does not exist keys by its URI string.
        assertEquals("file:///gone.mp4", store.keyFor(Uri.parse("file:///gone.mp4")))
        store.saveTracks(key, "en", "off")
        // Tracks saved before any position store nothing.
        assertNull(store[key])
        store.save(key, content, "Фильм", 54_999, 60_000)
        store.saveTracks(key, "en", "off")
        assertEquals(54_999L, store.position(key))
        // 55 000 of 60 000 ms marks the entry done and resets its position to 0 while keeping the
        // tracks; 54 999 did not.
        store.save(key, content, "Фильм", 55_000, 60_000)
        store[key]!!.run { assertTrue(done); assertEquals(0L, positionMs); assertEquals("en", audio); assertEquals("off", text) }
        // A zero duration is never done.
        store.save("live", content, "Эфир", 9_000_000, 0)
        assertFalse(store["live"]!!.done)
        store.clear(key)
        assertNull(store[key])
        // The raw entries "none", "bad" and "n" are not listed below, so recent(9) holds only
        // live, old and half.
        app.getSharedPreferences("resume", 0).edit().putString("old", """{"pos":0,"dur":100,"at":3}""")
            .putString("half", """{"pos":50,"dur":100,"at":2}""").putString("none", """{"pos":5}""")
            .putString("bad", "{").putInt("n", 1).commit()
        assertEquals(listOf("live", "old"), store.recent(2).map { it.key })
        // old, at position 0 of 100, reads as done; half, at 50 of 100, does not.
        assertEquals(listOf(true, false), store.recent(9).drop(1).map { it.done })
    }
}
