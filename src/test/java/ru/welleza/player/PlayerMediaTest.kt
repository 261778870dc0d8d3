/*
 * Exercises PlayerActivity's audio and subtitle dialogs, its playback-error dialogs and its
 * MediaSession callbacks by clicking views, sending key events and reading dialog rows, player
 * state and private fields through Host.field. The helpers build on each other. open starts the
 * activity on a file and advances 500 ms, audio and subs open their dialog and return its rows,
 * and pick clicks a row and advances 300 ms. Several tests visit a file more than once, because
 * what they check is that a pick from one visit comes back on the next.
 */
package ru.welleza.player

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Audio, subtitles, playback errors and the media session through PlayerActivity. */
@RunWith(RobolectricTestRunner::class)
class PlayerMediaTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Passes the temp folder, the file name and the resource name (clip.mp4 unless given) on to
     * Host.media.
     */
    private fun media(name: String, res: String = "clip.mp4") = Host.media(tmp.root, name, res)
    /**
     * Writes a one-cue SRT file shown from 0.5 s to 2 s; the tests expect a name with no language
     * part to be listed as Russian.
     */
    private fun srt(name: String) = File(tmp.root, name).apply { writeText("1\n00:00:00,500 --> 00:00:02,000\nТекст\n") }
    private fun uri(f: File) = Uri.fromFile(f).toString()
    /**
     * The extras block runs on the VIEW intent before the activity is built, so tests can add
     * playlist and subtitle lists; setup runs the lifecycle and then 500 ms are advanced.
     */
    private fun open(f: File, extras: Intent.() -> Unit = {}) =
        Robolectric.buildActivity(PlayerActivity::class.java, Host.view(f).apply(extras)).setup().also { Host.advance(500) }
    private fun ActivityController<PlayerActivity>.close() = pause().stop().destroy()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Polls up to 100 times, advancing 100 ms while no dialog exists, so it waits at most 10 s of
     * clock; if none appears it returns quietly and the next dialog() cast fails.
     */
    private fun awaitDialog() = repeat(100) { if (ShadowDialog.getLatestDialog() == null) Host.advance(100) }
    /**
     * Cuts each row label from " · MEDIA3" onward, so the assertions do not depend on that suffix.
     */
    private fun rows() = shadowOf(dialog()).items.map { it.toString().substringBefore(" · MEDIA3") }
    private fun pick(row: Int) { shadowOf(dialog()).clickOnItem(row); Host.advance(300) }
    private fun PlayerActivity.audio(): List<String> { findViewById<View>(R.id.btn_audio).performClick(); return rows() }
    /**
     * 0 and 1 are KeyEvent.ACTION_DOWN and ACTION_UP, so each call is one full key press.
     */
    private fun PlayerActivity.key(code: Int) = listOf(0, 1).forEach { dispatchKeyEvent(KeyEvent(it, code)) }
    /**
     * The captions key opens the subtitle dialog, and its rows are returned.
     */
    private fun PlayerActivity.subs(): List<String> { key(KeyEvent.KEYCODE_CAPTIONS); return rows() }

    @Test fun audioDialogSwitchesTrackSpeedPassthroughAndOutputAndRemembersThem() {
        Host.outputs("HDMI", "BUILTIN_SPEAKER")
        val film = media("film.mkv", "tracks.mkv")
        open(film).close() // picks are saved into the file's record, made by the first visit
        val c = open(film)
        val a = c.get()
        // Rows are the two tracks (● marks the current one), then speed, passthrough and output;
        // pick uses these indexes 0 to 4 below.
        assertEquals(listOf("●  русский · моно · RAW", "○  английский · моно · RAW", "⏩  Скорость ×1 → ×1.25",
            "⇄  Звук без пережатия: вкл.", "⎙  Выход звука: автоматически"), a.audio())
        // Row 1 takes the second track; row 2 then steps the speed from ×1 to ×1.25, which also
        // shows at the end of the title.
        pick(1)
        a.audio(); pick(2)
        assertTrue(a.findViewById<TextView>(R.id.title).text.endsWith("×1.25"))
        assertEquals(1.25f, a.player!!.playbackParameters.speed)
        a.audio(); pick(4)
        assertEquals(listOf("●  автоматически", "○  HDMI", "○  Динамики телевизора"), rows())
        pick(1)
        // Reaches the player's private renderers and the audio renderer's sink by reflection, to
        // check that the preferred device is the HDMI output picked as row 1.
        val sink = Host.field((Host.field(a.player!!, "renderers") as Array<*>).first { it is MediaCodecAudioRenderer }!!, "audioSink")!!
        assertEquals(AudioDeviceInfo.TYPE_HDMI, (Host.field(Host.field(sink, "preferredDevice")!!, "audioDeviceInfo") as AudioDeviceInfo).type)
        // Turning passthrough off is expected to build a new player, so the test pauses first and
        // then checks the new instance is paused and within 300 ms of the old position.
        val old = a.player!!.apply { pause() }
        Host.advance(100)
        a.audio(); pick(3)
        assertEquals("Звук без пережатия: выкл.", ShadowToast.getTextOfLatestToast())
        assertNotSame(old, a.player)
        assertFalse(a.player!!.playWhenReady)
        assertEquals(old.currentPosition.toDouble(), a.player!!.currentPosition.toDouble(), 300.0)
        c.close()
        // The next visit shows every pick restored: second track, speed ×1.25 offering ×1.5,
        // passthrough off, output HDMI.
        val b = open(film).get()
        assertEquals(listOf("○  русский · моно · RAW", "●  английский · моно · RAW", "⏩  Скорость ×1.25 → ×1.5",
            "⇄  Звук без пережатия: выкл.", "⎙  Выход звука: HDMI"), b.audio())
        // Row 0 of the subtitle dialog turns subtitles off; the file's record then holds audio
        // "en" and text "off".
        b.subs(); pick(0)
        assertEquals("en" to "off", b.resume[b.resumeKey]!!.run { audio to text })
    }

    @Test fun noOtherTrackToastsAndSpeedCyclesBackToOne() {
        val a = open(media("film.mp4")).get()
        // With one audio track there are no track rows, so speed is row 0, and a toast says there
        // is no other track.
        assertEquals("⏩  Скорость ×1 → ×1.25", a.audio()[0])
        assertEquals("Других звуковых дорожек нет", ShadowToast.getTextOfLatestToast())
        // Three speed picks go ×1.25, ×1.5 and back to ×1, and at ×1 the title has no speed
        // suffix.
        repeat(3) { a.audio(); pick(0) }
        assertEquals(1f, a.player!!.playbackParameters.speed)
        assertEquals("film.mp4", a.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test fun tracksWithoutLanguageAreRememberedByNumber() {
        // The tracks in und.mkv have no language, so the second visit's pick of row 1 must be
        // stored by position and found marked on the third visit.
        val f = media("und.mkv", "und.mkv")
        open(f).close()
        open(f).apply { get().audio(); pick(1) }.close()
        assertTrue(open(f).get().audio()[1].startsWith("●"))
    }

    @Test fun subtitlesPickAndSizeAreRememberedAndOffStaysOff() {
        val film = media("film.mp4")
        srt("film.srt")
        open(film).close()
        var c = open(film)
        // By default the side file film.srt is on and listed as Russian; row 2 steps the size one
        // notch.
        assertEquals(listOf("○  Выключить", "●  film.srt · русский", "Аа  Размер: средние  →  крупные"), c.get().subs())
        pick(0)
        c.get().subs(); pick(2)
        assertEquals("Размер: крупные", ShadowToast.getTextOfLatestToast())
        // Size index 2 of SUBS_SIZES must reach the SubtitleView's defaultTextSize field.
        assertEquals(PlayerActivity.SUBS_SIZES[2], Host.field(c.get().playerView.subtitleView!!, "defaultTextSize"))
        c.close()
        c = open(film)
        // Both "off" and the large size come back, and the size row now offers the wrap back to
        // the smallest.
        assertEquals(listOf("●  Выключить", "○  film.srt · русский", "Аа  Размер: крупные  →  мелкие"), c.get().subs())
        pick(1)
        c.close()
        // Switching the file back on is remembered as well.
        assertEquals("●  film.srt · русский", open(film).get().subs()[1])
    }

    @Test fun callerSubtitlesTakeLanguageFromNameAndStayWithTheirFile() {
        val files = listOf("a.mp4", "b.mp4", "c.mp4").map { media(it) }
        // Caller lists: the playlist of all three files, subtitles for the opened item, and
        // per-item subtitles with only the third slot set.
        val c = open(files[0]) {
            putStringArrayListExtra(PlayerActivity.EXTRA_PLAYLIST, ArrayList(files.map(::uri)))
            putStringArrayListExtra(PlayerActivity.EXTRA_SUBTITLES,
                ArrayList(listOf("x.en.srt", "x.2020.srt", "x.txt").map { uri(srt(it)) }))
            putStringArrayListExtra(PlayerActivity.EXTRA_PLAYLIST_SUBTITLES, arrayListOf("", "", uri(srt("c.de.srt"))))
        }
        // Languages come from the names: x.en.srt is English, x.2020.srt falls back to Russian,
        // and x.txt gives no row; dropLast drops the size row and drop(3) drops the marker.
        assertEquals(listOf("Выключить", "x.en.srt · английский", "x.2020.srt · русский"),
            c.get().subs().dropLast(1).map { it.drop(3) })
        // Two NEXT keys reach c.mp4; the caller's x files do not follow it there, and its own
        // c.de.srt is listed as German and off.
        repeat(2) { c.get().key(KeyEvent.KEYCODE_MEDIA_NEXT); Host.advance(300) }
        assertEquals("○  c.de.srt · немецкий", c.get().subs()[1])
        // b.mp4 has an empty slot and no subtitles, so the dialog yields a single row and a toast
        // says there are none.
        c.get().key(KeyEvent.KEYCODE_MEDIA_PREVIOUS); Host.advance(300)
        assertEquals(1, c.get().subs().size)
        assertEquals("Субтитров нет", ShadowToast.getTextOfLatestToast())
    }

    @Test fun russianSubtitlesGoOnOnlyForNonRussianAudio() {
        srt("film.srt"); srt("und.srt")
        // tracks.mkv starts on Russian audio, so film.srt stays off; und.mkv's audio has no
        // language, so und.srt is switched on.
        assertEquals("●  Выключить", open(media("film.mkv", "tracks.mkv")).get().subs()[0])
        assertEquals("●  und.srt · русский", open(media("und.mkv", "und.mkv")).get().subs()[1])
    }

    /** In a folder that is gone, or among other videos. */
    @Test fun missingFileShowsErrorAndOpensAnotherPlayerWithoutThisOne() {
        // ep1.mp4 gives the first case a folder with other videos in it; the second case's folder
        // does not exist at all.
        media("ep1.mp4")
        lateinit var a: PlayerActivity
        for (gone in listOf(File(tmp.root, "ep2.mp4"), File(tmp.root, "gone/film.mp4"))) {
            // Resetting lets awaitDialog wait for this visit's dialog instead of finding the
            // previous one.
            ShadowDialog.reset()
            a = open(gone).get()
            awaitDialog()
            assertEquals("Файл не найден. Флешку вынули?\n\n(ERROR_CODE_IO_FILE_NOT_FOUND)", shadowOf(dialog()).message)
        }
        // The positive button must offer another player: a chooser for the missing file's URI that
        // excludes PlayerActivity, with this activity finishing.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.advance(100)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Uri.fromFile(File(tmp.root, "gone/film.mp4")), chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data)
        assertEquals(ComponentName(a, PlayerActivity::class.java),
            chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)!!.single())
        assertTrue(a.isFinishing)
    }

    @Test fun notMediaShowsItsMessageAndBackCloses() {
        // A text file with a video extension must produce the parsing error message.
        val a = open(File(tmp.root, "junk.mp4").apply { writeText("not a video") }).get()
        awaitDialog()
        assertEquals("Файл повреждён или такого вида мы не понимаем.\n\n(ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED)",
            shadowOf(dialog()).message)
        // BACK goes to the dialog, not the activity; the activity still has to finish afterwards.
        listOf(0, 1).forEach { dialog().dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        Host.advance(100)
        assertTrue(a.isFinishing)
    }

    @Test fun sessionCallbackDrivesThePlayerAndPublishesItsState() {
        val a = open(media("a.mp4").also { media("b.mp4") }).get()
        // The session is a private field read by reflection, and its mPlaybackState is read the
        // same way below.
        val session = Host.field(a, "session") as MediaSession
        fun send(name: String, vararg arg: Any) = Host.session(a, name, *arg).also { Host.advance(300) }
        fun state() = (Host.field(session, "mPlaybackState") as PlaybackState).state
        // Asserts the position is within 0.1 s of sec.
        fun at(sec: Int) = assertEquals(sec * 1000.0, a.player!!.currentPosition.toDouble(), 100.0)
        send("onPause")
        send("onPlay")
        assertEquals(PlaybackState.STATE_PLAYING, state())
        send("onPause")
        assertFalse(a.player!!.isPlaying)
        assertEquals(PlaybackState.STATE_PAUSED, state())
        send("onSeekTo", 120_000L); at(120)
        // Worked numbers: from 120 s fast forward lands on 180 s and two rewinds on 60 s, so each
        // step is 60 s.
        send("onFastForward"); at(180)
        send("onRewind"); send("onRewind"); at(60)
        // Only the main looper is idled next, so the session's state is read while the playback
        // thread stands still; unPause lets that thread continue before the next callbacks.
        val thread = shadowOf(a.player!!.playbackLooper).apply { pause() } // holds the seek in buffering
        Host.session(a, "onSeekTo", 60_000L)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlaybackState.STATE_BUFFERING, state())
        thread.unPause()
        send("onNext")
        // Indexes start at 0, so a.mp4 is 0 and b.mp4 is 1.
        assertEquals(1, a.index)
        send("onPrevious")
        assertEquals(0, a.index)
        // onStop finishes the activity.
        send("onStop")
        assertTrue(a.isFinishing)
    }
}
