/*
 * Drives BrowseActivity under Robolectric, with external storage pointed at a temporary folder.
 * Rows are read as strings and clicked by label prefix. Each test starts the activity through
 * start(), which grants the read permission unless told not to, and then checks the rows, the path
 * line, the PlayerActivity intent it started, or the theme. Expected labels are the app's Russian
 * strings and formats.
 */
package ru.welleza.player

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The launcher screen and the theme picked on it. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Makes the fresh temporary root the external storage directory, and the "Внутренняя" volume
     * row opens it.
     */
    @Before fun storage() = ShadowEnvironment.setExternalStorageDirectory(tmp.root.toPath())

    /**
     * The permission is granted before setup(), so onCreate does not request it. setup() runs
     * create, start and resume, so show() has already filled the list.
     */
    private fun start(intent: Intent = Intent(), allow: Boolean = true) = Robolectric.buildActivity(
        BrowseActivity::class.java, intent.setClass(app, BrowseActivity::class.java).also {
            if (allow) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        }).setup()

    private val BrowseActivity.list get() = findViewById<ListView>(R.id.list)
    private fun BrowseActivity.rows() = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    /**
     * Clicks the first row that starts with the prefix. With rows ep1, ep10, ep2, the prefix "ep1"
     * picks ep1.mp4.
     */
    private fun BrowseActivity.choose(prefix: String) =
        list.performItemClick(null, rows().indexOfFirst { it.startsWith(prefix) }, 0)
    /**
     * Sends both down and up. In a folder onKeyDown moves up; at the root it falls through to the
     * default, which finishes the activity.
     */
    private fun BrowseActivity.back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .forEach { dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
    /**
     * nextStartedActivity takes the next recorded intent, so each call checks a new start and
     * returns its data and title.
     */
    private fun BrowseActivity.started() = shadowOf(this).nextStartedActivity.let {
        assertEquals(PlayerActivity::class.java.name, it.component!!.className)
        it.data to it.getStringExtra(PlayerActivity.EXTRA_TITLE)
    }

    @Test fun foldersOpenFromTheRootAndAChosenVideoPlays() {
        val show = File(tmp.root, "Сериал")
        // Every copy comes from the same clip, so all video rows share this size.
        val size = Fmt.size(Host.media(show, "ep1.mp4").length())
        Host.media(show, "ep2.mp4"); Host.media(show, "ep10.mp4")
        File(show, "Пусто").mkdir()
        val a = start().get()
        val root = listOf("Носители", "Внутренняя память")
        assertEquals(root, a.rows())
        a.choose("Внутренняя"); a.choose("Сериал")
        assertEquals(show.path, a.findViewById<TextView>(R.id.path).text.toString())
        // The empty folder comes before the videos, and the videos are in plain name order, so
        // ep10 sorts before ep2.
        assertEquals(listOf("Пусто/") + listOf("ep1", "ep10", "ep2").map { "$it.mp4  ·  $size" }, a.rows())
        a.choose("ep2")
        assertEquals(Uri.fromFile(File(show, "ep2.mp4")) to "ep2.mp4", a.started())
        // The list stays on the folder after a video is chosen, so a folder row can still be
        // clicked here.
        a.choose("Пусто")
        assertEquals(listOf("Видео нет"), a.rows())
        // BACK goes up a folder, from the volume's top to the root, and from the root out.
        repeat(3) { a.back() }
        assertEquals(root, a.rows())
        assertFalse(a.isFinishing)
        // At the root dir is null, so the default BACK handling finishes the activity.
        a.back()
        assertTrue(a.isFinishing)
    }

    @Test fun recentEntriesShowTheirPercentOpenTheirUriAndRefreshOnReturn() {
        val store = ResumeStore(app)
        val film = Uri.parse("content://media/film")
        // 30 000 of 120 000 ms shows as 25 %.
        store.save("film", film, "Фильм", 30_000, 120_000)
        // Moves the clock 10 ms so "toon" is saved later and listed first.
        Host.advance(10)
        // 118 000 of 120 000 ms counts as watched.
        store.save("toon", Uri.parse("content://media/toon"), "Мульт", 118_000, 120_000)
        val c = start()
        assertEquals(listOf("Недавние", "Мульт  ·  просмотрено", "Фильм  ·  25 %", "Носители"), c.get().rows().take(4))
        c.get().choose("Фильм")
        assertEquals(film to "Фильм", c.get().started())
        store.save("film", film, "Фильм", 60_000, 120_000)
        // The restart runs onResume, whose show() reads the new 60 000 of 120 000 ms as 50 %.
        c.pause().stop().restart().resume()
        assertTrue("Фильм  ·  50 %" in c.get().rows())
    }

    @Test fun aPickedThemeRecreatesTheScreenAndFollowingTheCallerGoesBack() {
        val c = start(Intent().putExtra("theme", "kids"))
        assertEquals(R.style.Theme_Kids, c.get().themeResId)
        fun pick(row: Int): List<String> {
            c.get().findViewById<View>(R.id.theme_button).performClick()
            val dialog = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog)
            return dialog.items.map { it.toString() }.also {
                dialog.clickOnItem(row)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        // pick() returns the items as they were before the click. Kids is marked because it came
        // from the caller, and row 1 picks Strict.
        assertEquals(listOf("○  Дракон", "○  Строгая", "●  Детская", "○  Мягкая"), pick(1))
        assertEquals(R.style.Theme_Strict, c.get().themeResId)
        // With a caller theme and one picked here, a fifth row appears. Index 4 is past the four
        // themes, so it follows the caller and Kids comes back.
        assertEquals("Как у вызывающего приложения", pick(4)[4])
        assertEquals(R.style.Theme_Kids, c.get().themeResId)
    }

    @Test fun aRefusedPermissionSaysSoAndListsNothing() {
        Host.media(tmp.root, "film.mp4")
        val a = start(allow = false).get()
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Calls the result directly with DENIED; show() still sees no grant and adds no rows, even
        // though film.mp4 exists.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.perm_needed), a.findViewById<TextView>(R.id.path).text.toString())
        assertEquals(0, a.list.adapter.count)
    }
}
