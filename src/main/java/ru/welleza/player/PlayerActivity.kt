/*
 * Plays one file or a list of video URIs in an ExoPlayer that is driven from a TV remote, and
 * draws its own overlay, control menu, dialogs and info panel over it. readIntent turns the launch
 * intent into a playlist, an index, titles and subtitle lists. onStart builds the player, its
 * media session and its track preferences, then load opens playlist[index]. onStop releases
 * everything after saving the position under the current resume key. Key events pass first through
 * dispatchKeyEvent's layers (sleep warning, next-file panel, menu, overlay) and then reach
 * onKeyDown/onKeyUp. The shared state is index, the SharedPreferences (speed, aspect, passthrough,
 * output, subtitle size) and one main-thread handler whose posted runnables release() cancels all
 * at once.
 */
package ru.welleza.player

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import java.io.File
import kotlin.math.abs
import ru.welleza.player.theme.DragonTheme

/**
 * Video player driven entirely by the remote:
 *  - tap RIGHT/LEFT   → ±10 seconds; hold → accelerating seek, applied on
 *    key release.
 *  - FF / RW          → ±60 seconds.
 *  - CHANNEL ▲/▼, NEXT/PREVIOUS → next / previous file of the list.
 *  - MENU / ▼         → on-screen control menu.
 *  - OK / PLAY-PAUSE  → play or pause.
 *  - 0..9             → jump to 0%..90%.
 */
class PlayerActivity : Activity() {

    /**
     * All views are bound in onCreate right after setContentView; reading any of them earlier
     * throws because they are lateinit.
     */
    internal lateinit var playerView: PlayerView
    private lateinit var overlay: View
    private lateinit var menu: View
    private lateinit var titleView: TextView
    private lateinit var state: TextView
    private lateinit var timeNow: TextView
    private lateinit var timeTotal: TextView
    private lateinit var progress: ProgressBar
    private lateinit var info: TextView
    private lateinit var buffering: ProgressBar
    private lateinit var seekBig: TextView
    private lateinit var nextPanel: View
    private lateinit var nextTitle: TextView
    private lateinit var btnPlay: TextView

    /**
     * Flipped by toggleInfo; the ticker and the analytics callbacks refresh the info panel only
     * while this is true.
     */
    private var infoShown = false
    /**
     * Summed from onDroppedVideoFrames and set back to 0 by load for every new file.
     */
    private var droppedFrames = 0L
    /**
     * Stays "—" until the video decoder of the current file reports itself; load resets it.
     */
    private var decoderName: String = "—"

    internal lateinit var resume: ResumeStore
    /**
     * Null between release() and start(), which is the stopped state; every method that needs the
     * player checks for null first.
     */
    internal var player: ExoPlayer? = null

    /** State of the hold-to-seek interaction (D-pad left/right). */
    private var holdStartedAt = 0L
    /**
     * Becomes true on the first auto-repeat of a held ◄/►, so onKeyUp can tell a hold from a
     * single tap.
     */
    private var seekHeld = false
    /**
     * -1 means no hold is in progress; onKeyDown sets it on the first key-down and onKeyUp resets
     * it.
     */
    private var seekTarget = -1L

    /**
     * Never empty after readIntent has returned true, and index is kept within its bounds, so
     * currentUri() cannot go out of range.
     */
    private var playlist: List<Uri> = emptyList()
    internal var index = 0

    /** Display names of the playlist entries, by position. */
    private var playlistTitles: List<String> = emptyList()

    /** Resume keys per URI, computed once. */
    private val keyCache = HashMap<Uri, String>()

    /**
     * Throws if the playlist is empty; the activity finishes in onCreate before this can happen.
     */
    private fun currentUri(): Uri = playlist[index]

    /**
     * Depends on index, so it must be read before index changes: goTo and onNewIntent save the
     * position first and only then move to the new file.
     */
    internal val resumeKey: String
        get() = keyCache.getOrPut(currentUri()) { resume.keyFor(currentUri()) }

    private val currentTitle: String get() = titleAt(index)

    /**
     * Position whose title came from the launch intent, or -1. That title is never replaced by a
     * provider lookup.
     */
    private var titledIndex = -1

    /**
     * Example: a content URI at a position without a launch title asks the provider for
     * DISPLAY_NAME once and caches it. A file URI returns its file name, and a position outside
     * the list returns the fallback text.
     */
    private fun titleAt(i: Int): String {
        val uri = playlist.getOrNull(i) ?: return "видео"
        val fast = playlistTitles.getOrNull(i) ?: uri.lastPathSegment ?: "видео"
        // A title given by the caller wins; other content URIs ask the
        // provider for their display name once.
        if (i == titledIndex || uri.scheme != "content") return fast
        // A failed lookup caches the fast name, so the provider is queried at most once per URI.
        return nameCache.getOrPut(uri) { providerName(uri) ?: fast }
    }

    /**
     * Keyed by URI and cleared whenever readIntent builds a new playlist.
     */
    private val nameCache = HashMap<Uri, String>()

    /**
     * Reads only the DISPLAY_NAME column. An empty cursor, a blank name or any exception gives
     * null, and titleAt then falls back to the fast name.
     */
    private fun providerName(uri: Uri): String? = try {
        contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
        )?.use { c ->
            if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Subtitle URIs from the intent; subtitleConfigs attaches them only to the file that was
     * opened, at startIndex.
     */
    private var externalSubs: List<Uri> = emptyList()
    /**
     * One list per playlist position, or empty when the intent gave none or gave a count that did
     * not match the playlist.
     */
    private var playlistSubs: List<List<Uri>> = emptyList()
    private var startIndex = 0

    /**
     * Every runnable of this class is posted here on the main thread, so they never run alongside
     * key handling; release() empties it.
     */
    private val handler = Handler(Looper.getMainLooper())
    internal lateinit var prefs: SharedPreferences

    /**
     * Runs in order: theme, views, stores, intent. Then the menu, subtitle style and aspect are
     * prepared; the player itself is built later in onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme first — setContentView inflates the layout with the theme's
        // attributes.
        DragonTheme.apply(this, intent?.getStringExtra(DragonTheme.EXTRA_THEME))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.player_view)
        overlay = findViewById(R.id.overlay)
        menu = findViewById(R.id.menu)
        titleView = findViewById(R.id.title)
        state = findViewById(R.id.state)
        timeNow = findViewById(R.id.time_now)
        timeTotal = findViewById(R.id.time_total)
        progress = findViewById(R.id.progress)
        info = findViewById(R.id.info)
        buffering = findViewById(R.id.buffering)
        seekBig = findViewById(R.id.seek_big)
        nextPanel = findViewById(R.id.next_panel)
        nextTitle = findViewById(R.id.next_title)
        btnPlay = findViewById(R.id.btn_play)

        resume = ResumeStore(this)
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE)

        // With nothing to play, the activity finishes before the menu or player exist; onStart
        // still runs, so start() must cope with that.
        if (!readIntent(intent)) {
            Toast.makeText(this, "Нечего открывать", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        setupMenu()
        setupSubtitleStyle()
        // Re-applies the stored aspect mode without a toast; applyAspect also writes the
        // normalised value back.
        applyAspect(prefs.getInt(KEY_ASPECT, 0), announce = false)

    }

    /** Reads the launch intent; false when nothing playable was given. */
    private fun readIntent(intent: Intent?): Boolean {
        // Three sources, in order: a playlist extra, then the folder of a file URI, then the
        // single URI. Each branch sets playlist, titles and index together.
        if (intent == null) return false
        val uri = intent.data ?: return false
        val launchTitle = intent.getStringExtra(Intent.EXTRA_TITLE)
            ?: intent.getStringExtra(EXTRA_TITLE)
        val paths = intent.getStringArrayListExtra(EXTRA_PLAYLIST)
        val list = paths?.map(Uri::parse)
        if (list != null && list.isNotEmpty()) {
            // Playlist from the caller; the opened URI picks the position,
            // else the passed index does.
            playlist = list
            // Example: playlist [a, b, c] opened with b gives index 1. Opened with d and
            // EXTRA_PLAYLIST_INDEX 7, the index is clamped to 2.
            val byUri = list.indexOf(uri)
            index = when {
                byUri >= 0 -> byUri
                else -> intent.getIntExtra(EXTRA_PLAYLIST_INDEX, 0)
                    .coerceIn(0, list.size - 1)
            }
            // Caller playlists get URI path segments as titles; only the launched entry can get a
            // real title below.
            playlistTitles = list.map { it.lastPathSegment ?: "видео" }
        } else if (uri.scheme == "file") {
            // A local file plays along with the other videos of its folder.
            val file = File(uri.path ?: return false)
            // If the file is not among the siblings returned, it plays alone, so index can always
            // be found.
            val siblings = Storage.siblings(file).takeIf { file in it } ?: listOf(file)
            playlist = siblings.map(Uri::fromFile)
            playlistTitles = siblings.map { it.name }
            // indexOf cannot be negative here, because the file was checked to be in the list; the
            // fallback only keeps the value in range.
            index = siblings.indexOf(file).takeIf { it >= 0 } ?: 0
        } else {
            playlist = listOf(uri)
            playlistTitles = listOf(launchTitle ?: uri.lastPathSegment ?: "видео")
            index = 0
        }
        // Provider names cached for the old playlist no longer apply.
        nameCache.clear()
        // Reset before the launch title is applied, so a title from an earlier intent does not
        // stick to the same position.
        titledIndex = -1
        if (launchTitle != null) {
            // Copies the list before changing it, because the lists built above are read-only.
            playlistTitles = playlistTitles.toMutableList().also {
                it[index] = launchTitle
            }
            titledIndex = index
        }
        // Remembers which entry was opened, since only that entry inherits externalSubs.
        startIndex = index

        // The plural extra wins; the single-subtitle extra is used only when the plural one is
        // absent.
        val subs = intent.getStringArrayListExtra(EXTRA_SUBTITLES)
            ?: intent.getStringExtra(EXTRA_SUBTITLE)?.let { arrayListOf(it) }
        externalSubs = subs?.map(Uri::parse) ?: emptyList()
        // Per-file subtitles count only when they match the playlist one to
        // one; each entry holds newline-separated URIs.
        val perFile = intent.getStringArrayListExtra(EXTRA_PLAYLIST_SUBTITLES)
            ?.takeIf { it.size == playlist.size }
        // Example entry "a.srt\n\n b.ass" gives two URIs: blank lines are dropped and each
        // remaining line is trimmed.
        playlistSubs = perFile?.map { entry ->
            entry.split('\n').filter { it.isNotBlank() }.map { Uri.parse(it.trim()) }
        } ?: emptyList()
        return true
    }

    /** A new video came from the launcher while this player is open. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see the new one.
        setIntent(intent)
        // Save the old file's position before the playlist changes.
        player?.let(::savePosition)
        if (!readIntent(intent)) {
            // An unusable new intent ends the player even if the old file was still playing.
            finish()
            return
        }
        DragonTheme.acceptFromCaller(this, intent.getStringExtra(DragonTheme.EXTRA_THEME))
        hideMenu()
        // While stopped the player is null; the new playlist is then loaded by start() on the next
        // onStart.
        player?.let(::load)
    }

    override fun onStart() {
        super.onStart()
        // Paired with release() in onStop, so the player exists only while the activity is
        // visible.
        start()
    }

    override fun onStop() {
        super.onStop()
        release()
    }

    private fun start() {
        // Returns at once if a player already exists, which makes a second call harmless.
        if (player != null) return
        // The renderers take the passthrough choice, so changing it means
        // creating a new player.
        val passthrough = prefs.getBoolean(KEY_PASSTHROUGH, true)
        // Decoder fallback lets the player try another decoder when the first one fails to
        // initialise.
        val renderers = PlayerRenderersFactory(this, passthrough)
            .setEnableDecoderFallback(true)
            // No extension (software) renderers.
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        // The listeners below are removed again in release() before exo.release().
        val exo = ExoPlayer.Builder(this, renderers).build()
        player = exo
        playerView.player = exo
        exo.addListener(playerListener)
        exo.addAnalyticsListener(analytics)

        // Prefer Russian audio.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguages("ru", "rus")
            .build()
        applyPreferredOutput(exo)
        // Speed is a preference, not per file, so each new player starts at the stored value.
        exo.setPlaybackSpeed(getSpeed())
        startSession(exo)

        load(exo)
        // release() cleared the sleep timers; a running one goes on with the time it has left.
        if (sleepAtMs > 0) {
            // Example: a 30-minute timer stopped after 10 minutes leaves 20; the warning is posted
            // at 19 and the exit at 20 minutes. With under a minute left, the warning shows at
            // once, and an overdue timer fires right after start.
            val left = (sleepAtMs - SystemClock.uptimeMillis()).coerceAtLeast(0L)
            handler.postDelayed(sleepWarn, (left - 60_000L).coerceAtLeast(0L))
            handler.postDelayed(sleepFire, left)
        }
    }

    /** Media-button transport controls; the session lives and dies with the
     *  player. */
    private fun startSession(player: ExoPlayer) {
        // Each new player gets a new session; stopSession in release() deactivates and releases
        // the old one.
        val session = MediaSession(this, "DragonPlayer")
        session.setFlags(
            MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
        // Transport commands go to PlayerSessionCallback together with the player and this
        // activity.
        session.setCallback(PlayerSessionCallback(player, this))
        session.isActive = true
        this.session = session
        updateSessionState()
    }

    /**
     * Called from start and from the player listener, so the session state follows every play,
     * pause and buffering change.
     */
    private fun updateSessionState() {
        val session = session ?: return
        val exo = player ?: return
        // Buffering takes precedence over isPlaying; every other state, ended and idle included,
        // is reported as paused.
        val stateName = when {
            exo.playbackState == Player.STATE_BUFFERING -> PlaybackState.STATE_BUFFERING
            exo.isPlaying -> PlaybackState.STATE_PLAYING
            else -> PlaybackState.STATE_PAUSED
        }
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP or
                        PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackState.ACTION_FAST_FORWARD or PlaybackState.ACTION_REWIND or
                        PlaybackState.ACTION_SEEK_TO
                )
                .setState(stateName, exo.currentPosition, if (exo.isPlaying) getSpeed() else 0f)
                .build()
        )
    }

    /**
     * Safe to call with no session; it then only sets the field to null again.
     */
    private fun stopSession() {
        session?.apply { isActive = false; release() }
        session = null
    }

    /**
     * Non-null only between startSession and stopSession.
     */
    private var session: MediaSession? = null

    /** Playback speed, remembered across videos; cycles 1 → 1.25 → 1.5. */
    private fun getSpeed() = prefs.getFloat(KEY_SPEED, 1f)

    /**
     * Example: 1.25 stored gives 1.5; 1.5 wraps around to 1. A stored value not in the table is
     * treated as position 0, so the next value is 1.25.
     */
    private fun cycleSpeed() {
        val steps = floatArrayOf(1f, 1.25f, 1.5f)
        val next = steps[(steps.indexOfFirst { it == getSpeed() }.coerceAtLeast(0) + 1) %
            steps.size]
        prefs.edit().putFloat(KEY_SPEED, next).apply()
        player?.setPlaybackSpeed(next)
        Toast.makeText(this, "Скорость ×" + speedName(next), Toast.LENGTH_SHORT).show()
        // Refreshes the speed mark that updateOverlay appends to the title.
        updateOverlay()
    }

    /**
     * 1 is special-cased because "1.0".trimEnd('0') would leave "1."; 1.5 gives "1.5" and 1.25
     * gives "1.25".
     */
    private fun speedName(v: Float): String =
        if (v == 1f) "1" else v.toString().trimEnd('0')

    /** Audio outputs the user may pick from; empty before API 23. */
    private fun outputDevices(): List<AudioDeviceInfo> {
        // AudioDeviceInfo and AudioManager.getDevices exist only from API 23, hence the guard here
        // and in the other output methods.
        if (Build.VERSION.SDK_INT < 23) return emptyList()
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Only these output types are offered; other outputs the system reports are left out of
        // the list.
        val supported = setOf(
            AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_HDMI_ARC,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_LINE_DIGITAL,
            AudioDeviceInfo.TYPE_LINE_ANALOG,
        )
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { it.type in supported }
    }

    /**
     * USB and Bluetooth entries add the product name so that several devices of the same type can
     * be told apart.
     */
    private fun deviceName(d: AudioDeviceInfo): String {
        if (Build.VERSION.SDK_INT < 23) return ""
        return when (d.type) {
            AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI ARC (ресивер/саундбар)"
            AudioDeviceInfo.TYPE_HDMI -> "HDMI"
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB: " + d.productName
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth: " + d.productName
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Наушники"
            AudioDeviceInfo.TYPE_LINE_ANALOG -> "Линейный выход"
            AudioDeviceInfo.TYPE_LINE_DIGITAL -> "Оптика / коаксиал"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Динамики телевизора"
            else -> d.productName.toString()
        }
    }

    /** Call on each player instance: the preference survives re-creations. */
    internal fun applyPreferredOutput(exo: ExoPlayer) {
        // Example: a stored type of a device that is no longer connected finds no match, so device
        // is null and the player falls back to automatic output. The stored preference stays as it
        // was.
        if (Build.VERSION.SDK_INT < 23) return
        val type = prefs.getInt(KEY_OUTPUT_TYPE, -1)
        val device = if (type < 0) null
            else outputDevices().firstOrNull { it.type == type }
        // null clears the preference (auto); failures are ignored.
        try {
            // Any exception from the player is swallowed, and playback keeps the default output.
            exo.setPreferredAudioDevice(device)
        } catch (e: Exception) {
        }
    }

    /**
     * Shows the automatic label both when nothing is stored and when the stored device type is not
     * connected now.
     */
    private fun currentOutputName(): String {
        if (Build.VERSION.SDK_INT < 23) return getString(R.string.output_auto)
        val type = prefs.getInt(KEY_OUTPUT_TYPE, -1)
        if (type < 0) return getString(R.string.output_auto)
        return outputDevices().firstOrNull { it.type == type }
            ?.let(::deviceName) ?: getString(R.string.output_auto)
    }

    /**
     * Position 0 of the list is the automatic choice and position k+1 is devices[k]; the same
     * devices list goes to OutputSelectListener.
     */
    private fun showOutputDialog() {
        if (Build.VERSION.SDK_INT < 23) return
        val devices = outputDevices()
        val items = mutableListOf<String>()
        val current = prefs.getInt(KEY_OUTPUT_TYPE, -1)
        // ● marks the choice now stored and ○ the others; the same marks are used in every dialog
        // here.
        items += (if (current < 0) "●" else "○") + "  " + getString(R.string.output_auto)
        devices.forEach { d ->
            items += (if (d.type == current) "●" else "○") + "  " + deviceName(d)
        }
        dialog(R.string.output_title, items, OutputSelectListener(devices, this))
    }

    /** The audio path is fixed per player, so switching it re-creates the
     *  player at the same position. */
    private fun togglePassthrough() {
        // Written before start() runs, because start() reads KEY_PASSTHROUGH to build the
        // renderers.
        val now = !prefs.getBoolean(KEY_PASSTHROUGH, true)
        prefs.edit().putBoolean(KEY_PASSTHROUGH, now).apply()
        // Position and play state are read before release() destroys the player.
        val pos = player?.currentPosition ?: 0L
        val wasPlaying = player?.isPlaying == true
        release()
        // Set after release(), which has already saved the position, and before start(), whose
        // load() consumes it.
        resumeOverride = pos
        start() // load() sees the fresh position override, not the resume prompt
        // load() always sets playWhenReady, so a player that was paused is paused again here.
        if (!wasPlaying) player?.pause()
        Toast.makeText(
            this,
            getString(R.string.passthrough_row,
                getString(if (now) R.string.on else R.string.off)),
            Toast.LENGTH_SHORT,
        ).show()
    }
    /**
     * -1 means no hand-over; load() reads it once and resets it.
     */
    private var resumeOverride = -1L

    /**
     * Reset per file so that onTracksChanged applies remembered tracks once to each new media
     * item.
     */
    private var tracksApplied = false

    /**
     * Used by start, goTo and onNewIntent; it resets per-file diagnostics, writes the last-played
     * record, then sets media, position and playback.
     */
    private fun load(exo: ExoPlayer) {
        tracksApplied = false
        decoderName = "—"
        audioDecoderName = null
        droppedFrames = 0
        hideNextPanel()
        // Remember what was played last and when.
        prefs.edit()
            .putString(KEY_LAST_URI, currentUri().toString())
            .putLong(KEY_LAST_URI_AT, System.currentTimeMillis())
            .apply()
        // Set at once; updateOverlay later adds the position prefix and the speed mark.
        titleView.text = currentTitle
        // Subtitles are rebuilt for every file.
        val subs = subtitleConfigs()
        // Subtitle configurations must be attached to the media item before prepare(); they cannot
        // be added to a playing item.
        val item = MediaItem.Builder()
            .setUri(currentUri())
            .apply { if (subs.isNotEmpty()) setSubtitleConfigurations(subs) }
            .build()
        exo.setMediaItem(item)

        // A position handed over by togglePassthrough is used silently;
        // otherwise a saved position of 10 s or more resumes with a toast.
        val handedOver = resumeOverride
        resumeOverride = -1L
        // Saved positions below ResumeStore.START_MARGIN_MS count as 0, so the file starts from
        // the beginning.
        val saved = resume.position(resumeKey).takeIf { it >= ResumeStore.START_MARGIN_MS } ?: 0L
        // Example: a hand-over of 0 gives startMs 0, so there is no seek and no toast.
        val startMs = if (handedOver < 0) saved else handedOver
        if (startMs > 0) {
            exo.seekTo(startMs)
            if (handedOver < 0) {
                Toast.makeText(
                    this, getString(R.string.resume_from, Fmt.time(startMs)),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // playWhenReady is set before prepare(), so playback starts as soon as the player is
        // ready.
        exo.playWhenReady = true
        exo.prepare()

        showOverlay(stayVisible = false)
        // Removing before posting keeps exactly one ticker chain running after repeated loads.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    /**
     * Cancels every pending runnable, including the ticker, overlay and menu hides, the next-file
     * countdown and both sleep runnables; sleepAtMs is kept so start() can re-post the timer.
     */
    private fun release() {
        handler.removeCallbacksAndMessages(null)
        stopSession()
        player?.let { exo ->
            savePosition(exo)
            exo.removeListener(playerListener)
            exo.removeAnalyticsListener(analytics)
            exo.release()
        }
        player = null
        // Detaches the view, so it does not keep pointing at the released player.
        playerView.player = null
    }

    /**
     * Stores the position under the current resume key, URI and title; an unknown duration is
     * stored as 0.
     */
    private fun savePosition(exo: ExoPlayer) {
        resume.save(
            resumeKey,
            currentUri(),
            currentTitle,
            exo.currentPosition,
            exo.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
        )
    }

    /** Only the file that opened play-all inherits its external subtitles. */
    private fun subtitleConfigs(): List<MediaItem.SubtitleConfiguration> {
        // A non-empty per-file list for this position wins. Otherwise external subtitles apply
        // only at startIndex, and other positions get none from the intent.
        val configs = mutableListOf<MediaItem.SubtitleConfiguration>()
        addSubtitles(
            configs,
            playlistSubs.getOrNull(index)
                ?.takeIf { it.isNotEmpty() }
                ?: externalSubs.takeIf { index == startIndex }.orEmpty()
        )
        val uri = currentUri()
        if (uri.scheme == "file") {
            // A file URI without a path returns the configurations collected so far, without the
            // sidecar.
            val file = File(uri.path ?: return configs)
            Storage.sidecarSubtitle(file)?.let { sidecar ->
                addSubtitles(configs, listOf(Uri.fromFile(sidecar)), sidecar.name)
            }
        }
        return configs
    }

    private fun addSubtitles(
        configs: MutableList<MediaItem.SubtitleConfiguration>,
        uris: List<Uri>,
        label: String? = null
    ) {
        // Each URI becomes one configuration, or is skipped when its extension is not one of the
        // three text formats.
        uris.forEach { uri ->
            val name = label ?: (uri.lastPathSegment ?: "subtitle.srt")
            // Example: "movie.ASS" is lowercased to "ass" and becomes SSA; "movie.sub" and names
            // without a dot are skipped.
            val mime = when (name.substringAfterLast('.', "").lowercase()) {
                "ass", "ssa" -> MimeTypes.TEXT_SSA
                "srt" -> MimeTypes.APPLICATION_SUBRIP
                "vtt" -> MimeTypes.TEXT_VTT
                else -> return@forEach // unsupported formats never surface
            }
            // "film.en.srt" → "en"; anything else counts as Russian.
            val base = name.removeSuffix("." + name.substringAfterLast('.'))
            // Example: "film.srt" has no inner part and gets "ru"; "film.rus.srt" gives "rus";
            // "film.en1.srt" contains a digit and gets "ru".
            val language = base.substringAfterLast('.', "")
                .takeIf { it.length in 2..3 && it.all(Char::isLetter) } ?: "ru"
            configs += MediaItem.SubtitleConfiguration.Builder(uri)
                .setMimeType(mime)
                .setLanguage(language)
                .setLabel(name)
                .build()
        }
    }

    /**
     * Called from onPlaybackStateChanged on STATE_ENDED.
     */
    private fun onEnded() {
        val exo = player ?: return
        // Playback finished: this file needs no resuming next time.
        resume.save(resumeKey, currentUri(), currentTitle,
            exo.duration, exo.duration)
        // The last file of the list closes the player; any earlier file starts the countdown to
        // the next one.
        if (index + 1 < playlist.size) startNextCountdown() else finish()
    }

    /** Countdown to playing the next file of the list. */
    private var nextCountdown = 0
    /**
     * Held in a field so hideNextPanel can cancel exactly this runnable.
     */
    private val nextTick = Runnable { tickNext() }

    private fun startNextCountdown() {
        nextCountdown = NEXT_SECONDS
        nextPanel.visibility = View.VISIBLE
        // The overlay is hidden, so the panel is the only thing shown while counting down.
        overlay.visibility = View.GONE
        tickNext()
    }

    /**
     * Example with NEXT_SECONDS 5: it shows 5 at once, then 4, 3, 2 and 1 a second apart; the
     * sixth tick finds 0 and moves to the next file.
     */
    private fun tickNext() {
        if (nextCountdown <= 0) {
            goTo(index + 1)
            return
        }
        nextTitle.text = getString(R.string.next_in, nextCountdown, titleAt(index + 1))
        nextCountdown--
        handler.postDelayed(nextTick, 1_000)
    }

    /**
     * Called by load, so switching files by any route stops a running countdown.
     */
    private fun hideNextPanel() {
        handler.removeCallbacks(nextTick)
        nextPanel.visibility = View.GONE
    }

    /** Switch to another file of the list, if there is one. */
    internal fun goTo(newIndex: Int) {
        val exo = player ?: return
        if (newIndex !in playlist.indices) {
            Toast.makeText(
                this,
                if (newIndex < 0) "Это первая в папке" else "Это последняя в папке",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Saved before index moves, because resumeKey and currentUri follow index.
        savePosition(exo)
        index = newIndex
        load(exo)
    }

    // --- remote handling -----------------------------------------------------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The layers are checked in a fixed order: sleep warning, next-file panel, open menu,
        // visible overlay. Each one consumes its keys before onKeyDown sees them.
        if (sleepWarning && event.action == KeyEvent.ACTION_DOWN) {
            // Only the key-down is consumed; the matching key-up still reaches onKeyUp.
            setSleep(0) // a keypress means the user is still watching
            return true
        }
        // Only key-downs are handled here; the key-up of the same key falls through to the
        // handlers below.
        if (nextPanel.visibility == View.VISIBLE &&
            event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    hideNextPanel(); goTo(index + 1)
                }
                // BACK ends the player rather than just closing the panel.
                KeyEvent.KEYCODE_BACK -> { hideNextPanel(); finish() }
                else -> { hideNextPanel(); showMenu() } // any key stops the countdown
            }
            return true
        }
        // Keys not named below fall through, so play/pause, FF/RW and digits still work while the
        // menu is open.
        if (menu.visibility == View.VISIBLE) {
            // BACK/MENU/▲/▼ close the menu, ◄/► walk the row of buttons and
            // OK clicks the focused button on key-up.
            armMenuHide()
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (event.action == KeyEvent.ACTION_DOWN) hideMenu()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        val dir = if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                            View.FOCUS_RIGHT else View.FOCUS_LEFT
                        // Focus starts from btnPlay when the focused view is not a menu button.
                        val from = currentFocus?.takeIf { it.parent == menu } ?: btnPlay
                        // A focus search that leaves the menu row keeps focus where it is, so ◄
                        // and ► never escape the row.
                        val to = from.focusSearch(dir)?.takeIf { it.parent == menu } ?: from
                        to.requestFocus()
                    }
                    return true
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Both the key-down and the key-up are consumed; the click fires once, on the
                    // key-up.
                    if (event.action == KeyEvent.ACTION_UP) {
                        (currentFocus?.takeIf { it.parent == menu } ?: btnPlay).performClick()
                    }
                    return true
                }
            }
        }
        // BACK or ▲ hides a visible overlay.
        if (overlay.visibility == View.VISIBLE &&
            event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                // Other keys fall through, so ◄/► seeking works while the overlay is visible.
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP -> {
                    hideOverlayNow()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Without a player every key gets the default handling, BACK included.
        val exo = player ?: return super.onKeyDown(keyCode, event)

        // Holding left/right moves a seek target in growing steps; the seek
        // itself happens on key-up.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            val right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            // A single tap produces only this repeat-0 key-down; the target starts at the current
            // position.
            if (event.repeatCount == 0) {
                holdStartedAt = SystemClock.uptimeMillis()
                seekTarget = exo.currentPosition
            } else {
                seekHeld = true
                // One step every fourth repeat.
                if (event.repeatCount % 4 == 0) {
                    val held = SystemClock.uptimeMillis() - holdStartedAt
                    // Example: at repeat 4 after 0.8 s the step is 10 s, after 2 s it is 30 s,
                    // between 3 and 6 s it is 60 s, and from 6 s it is 5 minutes.
                    val step = when {
                        held < 1_500L -> 10_000L
                        held < 3_000L -> 30_000L
                        held >= 6_000L -> 300_000L
                        else -> 60_000L
                    }
                    moveSeekTarget(if (right) step else -step)
                }
            }
            // Every ◄/► key-down is consumed, so the default focus navigation never moves focus
            // away.
            return true
        }

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // Repeats are ignored, so holding OK does not toggle play back and forth.
                if (event.repeatCount == 0) togglePlay(exo)
                return true
            }

            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                seekBy(-60_000L)
                return true
            }

            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekBy(60_000L)
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                exo.play()
                showOverlay(stayVisible = false)
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                exo.pause()
                showOverlay(stayVisible = false)
                return true
            }

            KeyEvent.KEYCODE_MEDIA_STOP -> {
                finish()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> {
                // Jumps to the start of the current file; it never moves to the previous file.
                exo.seekTo(0L)
                showOverlay(stayVisible = false)
                return true
            }

            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_CHANNEL_UP -> {
                // Repeats are ignored, so holding the key moves only one file.
                if (event.repeatCount == 0) goTo(index + 1)
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (event.repeatCount == 0) goTo(index - 1)
                return true
            }

            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (event.repeatCount == 0) showMenu()
                return true
            }

            KeyEvent.KEYCODE_DPAD_UP -> {
                // ▲ shows the overlay with the usual hide delay.
                showOverlay(stayVisible = false)
                return true
            }

            KeyEvent.KEYCODE_INFO -> {
                if (event.repeatCount == 0) toggleInfo()
                return true
            }

            KeyEvent.KEYCODE_CAPTIONS -> {
                if (event.repeatCount == 0) showSubsDialog(exo)
                return true
            }

            // Proportional jump: 0 = start, 1 = 10% ... 9 = 90%.
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                if (event.repeatCount == 0) {
                    val percent = keyCode - KeyEvent.KEYCODE_0
                    // With an unknown duration the key is consumed and nothing happens.
                    val length = exo.duration.takeIf { it != C.TIME_UNSET } ?: return true
                    // Example: key 5 on a 90-minute file gives 5,400,000 × 5 / 10 = 2,700,000 ms,
                    // which is 45 minutes.
                    val target = length * percent / 10
                    exo.seekTo(target)
                    flashSeek("${percent * 10} %  →  ${Fmt.time(target)}")
                    showOverlay(stayVisible = false)
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Both keys are always consumed, and the hold state is cleared whichever branch ran.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (seekHeld) {
                // Repeat interaction: jump to where the steps accumulated.
                player?.seekTo(seekTarget)
                showOverlay(stayVisible = false)
                // This lambda is not hideSeekBig, so removeCallbacks(hideSeekBig) does not cancel
                // it; only release() does.
                handler.postDelayed({ seekBig.visibility = View.GONE }, 600)
            } else if (seekTarget >= 0) {
                // A single press seeks immediately (10 s per tap); a key-down taken by the sleep
                // warning set no target.
                seekBy(if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) TAP_STEP_MS
                    else -TAP_STEP_MS)
            }
            // Reset here, so the next key-down of ◄/► starts a fresh tap or hold.
            seekHeld = false
            seekTarget = -1L
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * The decision uses isPlaying, so a player that is buffering with playWhenReady still set is
     * treated as paused and gets play().
     */
    private fun togglePlay(exo: ExoPlayer) {
        if (exo.isPlaying) exo.pause() else exo.play()
        showOverlay(stayVisible = false)
    }

    /** Immediate seek with an on-screen jump flash. */
    internal fun seekBy(deltaMs: Long) {
        val exo = player ?: return
        val length =
            exo.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE
        val target = (exo.currentPosition + deltaMs).coerceIn(0, length)
        exo.seekTo(target)
        val sign = if (deltaMs >= 0) "+" else "−"
        flashSeek("$sign${Fmt.time(abs(deltaMs))}  →  ${Fmt.time(target)}")
        showOverlay(stayVisible = false)
        // updateOverlay runs again here even though showOverlay already called it.
        updateOverlay()
    }

    // --- hold-to-seek feedback ------------------------------------------------

    private fun moveSeekTarget(deltaMs: Long) {
        val exo = player ?: return
        val length = exo.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE
        // Clamped to [0, duration]; with an unknown duration only the lower bound applies.
        seekTarget = (seekTarget + deltaMs).coerceIn(0, length)
        val diff = seekTarget - exo.currentPosition
        val sign = if (diff >= 0) "▶▶  +" else "◀◀  −"
        // The distance is shown from the live position, so it can shrink while the video keeps
        // playing.
        seekBig.text = "$sign${Fmt.time(abs(diff))}  →  ${Fmt.time(seekTarget)}"
        seekBig.visibility = View.VISIBLE
        // No hide is posted, so the label stays up for the whole hold; onKeyUp hides it
        // afterwards.
        handler.removeCallbacks(hideSeekBig)
        showOverlay(stayVisible = false)
        // Keep the progress bar in sync with the target while holding.
        if (length != Long.MAX_VALUE) {
            // Example: a target of 30 minutes in a 60-minute file gives 1,800,000 × 1000 /
            // 3,600,000 = 500.
            progress.progress = (seekTarget * 1000 / length).toInt()
        }
    }

    /**
     * Each new flash cancels the pending hide of the previous one, so the label stays 900 ms after
     * the latest seek.
     */
    private fun flashSeek(text: String) {
        seekBig.text = text
        seekBig.visibility = View.VISIBLE
        handler.removeCallbacks(hideSeekBig)
        handler.postDelayed(hideSeekBig, 900)
    }

    // --- control menu --------------------------------------------------------

    /** Puts an icon above the button text, tinted with the theme's card text
     *  colour. */
    private fun icon(button: TextView, res: Int) {
        // Without mutate() the tint would go to the shared drawable state and reach every user of
        // the same resource.
        val drawable =
            getDrawable(res)?.mutate() ?: return // mutate: one tint per button
        // Reads the colour from the current theme, which is why DragonTheme.apply must run before
        // this; white is the fallback when the attribute is missing.
        val tc = obtainStyledAttributes(intArrayOf(R.attr.dragonCardText))
        drawable.setTint(tc.getColor(0, Color.WHITE))
        // The TypedArray must be recycled once the colour has been read.
        tc.recycle()
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
    }

    /**
     * Every button gets its icon and its click action here; btnPlay's icon is later swapped by
     * updateOverlay.
     */
    private fun setupMenu() {
        icon(findViewById(R.id.btn_prev), R.drawable.ic_m_prev)
        icon(btnPlay, R.drawable.ic_m_pause)
        icon(findViewById(R.id.btn_stop), R.drawable.ic_m_stop)
        icon(findViewById(R.id.btn_next), R.drawable.ic_m_next)
        icon(findViewById(R.id.btn_audio), R.drawable.ic_m_audio)
        icon(findViewById(R.id.btn_subs), R.drawable.ic_m_subs)
        icon(findViewById(R.id.btn_aspect), R.drawable.ic_m_aspect)
        icon(findViewById(R.id.btn_sleep), R.drawable.ic_m_sleep)
        icon(findViewById(R.id.btn_info), R.drawable.ic_m_info)

        // Out-of-range moves are handled inside goTo, which shows the first/last toast.
        findViewById<View>(R.id.btn_prev).setOnClickListener { goTo(index - 1) }
        btnPlay.setOnClickListener {
            player?.let(::togglePlay)
            updateOverlay()
        }
        findViewById<View>(R.id.btn_stop).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_next).setOnClickListener { goTo(index + 1) }
        // With no player the audio and subtitle buttons do nothing.
        findViewById<View>(R.id.btn_audio).setOnClickListener { player?.let(::showAudioDialog) }
        findViewById<View>(R.id.btn_subs).setOnClickListener { player?.let(::showSubsDialog) }
        findViewById<View>(R.id.btn_aspect).setOnClickListener {
            // Passes the stored mode plus one; applyAspect wraps it, so 2 goes back to 0.
            applyAspect(prefs.getInt(KEY_ASPECT, 0) + 1, announce = true)
        }
        findViewById<View>(R.id.btn_info).setOnClickListener { toggleInfo() }
        findViewById<View>(R.id.btn_sleep).setOnClickListener { showSleepDialog() }
    }

    /**
     * Sets the flag that makes dispatchKeyEvent treat the next key-down as a cancel. Removing
     * hideSeekBig keeps a pending flash from hiding the warning.
     */
    private val sleepWarn = Runnable {
        sleepWarning = true
        seekBig.text = getString(R.string.sleep_warn)
        seekBig.visibility = View.VISIBLE
        handler.removeCallbacks(hideSeekBig)
    }

    /**
     * Pauses and saves before finish(); onStop's release() will save the same position again.
     */
    private val sleepFire = Runnable {
        player?.let { it.pause(); savePosition(it) }
        finish()
    }

    /**
     * Uptime in milliseconds at which the timer fires, or 0 when off; release() does not clear it,
     * so a running timer survives stop/start.
     */
    private var sleepAtMs = 0L
    /**
     * True only from the warning until the timer is cancelled or reset.
     */
    private var sleepWarning = false

    /** 0 min = off. A minute before the end a warning shows; any key then
     *  cancels the timer. */
    private fun setSleep(minutes: Int) {
        // Both runnables are cleared first, so setting a new time replaces the old timer instead
        // of adding a second one.
        handler.removeCallbacks(sleepWarn)
        handler.removeCallbacks(sleepFire)
        sleepWarning = false
        seekBig.visibility = View.GONE
        if (minutes <= 0) {
            // The cancel toast shows only when a timer was actually running.
            if (sleepAtMs > 0) Toast.makeText(
                this, R.string.sleep_cancelled, Toast.LENGTH_SHORT
            ).show()
            sleepAtMs = 0L
            return
        }
        // Example: 30 minutes gives a delay of 1,800,000 ms and a warning at 1,740,000 ms; with 1
        // minute the warning is posted with no delay.
        val delay = minutes * 60_000L
        sleepAtMs = SystemClock.uptimeMillis() + delay
        val warnIn = (delay - 60_000L).coerceAtLeast(0L)
        handler.postDelayed(sleepWarn, warnIn)
        handler.postDelayed(sleepFire, delay)
        Toast.makeText(this, getString(R.string.sleep_set, minutes),
            Toast.LENGTH_LONG).show()
    }

    /**
     * The dialog lists off, 15, 30, 60 and 90 minutes and marks the one that matches the time
     * left.
     */
    private fun showSleepDialog() {
        val steps = listOf(0, 15, 30, 60, 90)
        // Remaining whole minutes, rounded up: 29 min 30 s left gives 30, and so does 30 min.
        val left = if (sleepAtMs > 0)
            ((sleepAtMs - SystemClock.uptimeMillis() + 59_999L) / 60_000L).toInt() else 0
        val items = steps.map { m ->
            val name = if (m == 0) getString(R.string.sleep_off)
                else getString(R.string.sleep_min, m)
            // Example: with 25 minutes left, 30 is marked because 25 is in 16..30; a 60-minute
            // timer with 55 minutes left marks 60.
            val current = if (m == 0) left == 0 else left in (m - 14)..m
            (if (current) "●" else "○") + "  " + name
        }
        // The picked position maps straight to the minutes, so position 0 turns the timer off.
        dialog(R.string.sleep_title, items) { setSleep(steps[it]) }
    }

    /**
     * Held in a field so armMenuHide and hideMenu can cancel this exact runnable.
     */
    private val menuHide = Runnable { hideMenu() }

    private fun armMenuHide() {
        handler.removeCallbacks(menuHide)
        // The menu closes itself after a few idle seconds.
        handler.postDelayed(menuHide, MENU_MS)
    }

    /**
     * Stops the overlay's own timed hide; while the menu is open, only menuHide closes it.
     */
    private fun showMenu() {
        handler.removeCallbacks(hideOverlay)
        // Read before the menu shows: showing it hands focus to its first button.
        val focused = currentFocus
        overlay.visibility = View.VISIBLE
        menu.visibility = View.VISIBLE
        updateOverlay()
        // Focus the play button unless a menu button already has focus.
        if (focused == null || focused.parent != menu) btnPlay.requestFocus()
        armMenuHide()
    }

    /**
     * Leaves the overlay up with a fresh hide delay instead of hiding everything at once.
     */
    private fun hideMenu() {
        handler.removeCallbacks(menuHide)
        menu.visibility = View.GONE
        // Back to the overlay, with its hide countdown restarted.
        showOverlay(stayVisible = false)
    }

    /**
     * Hiding takes effect at once through updateInfo; while shown, the ticker refreshes it.
     */
    private fun toggleInfo() {
        infoShown = !infoShown
        updateInfo()
    }

    /** 0 fit → 1 zoom (crop) → 2 fill (stretch). */
    private fun applyAspect(mode: Int, announce: Boolean) {
        // Example: 3 wraps to 0 and -1 gives ((-1 % 3) + 3) % 3 = 2, so any integer maps to 0..2.
        val next = ((mode % 3) + 3) % 3
        prefs.edit().putInt(KEY_ASPECT, next).apply()
        playerView.resizeMode = when (next) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        if (announce) {
            val name = getString(when (next) {
                1 -> R.string.aspect_zoom
                2 -> R.string.aspect_fill
                else -> R.string.aspect_fit
            })
            Toast.makeText(this, "Экран: $name", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing when the view has no subtitle view.
     */
    private fun setupSubtitleStyle() {
        val sv = playerView.subtitleView ?: return
        sv.setStyle(
            CaptionStyleCompat(
                Color.WHITE,
                resources.getColor(R.color.subtitle_bg),
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                Color.BLACK,
                null
            )
        )
        // The stored size index is clamped to 0..2 before it indexes SUBS_SIZES, so a bad stored
        // value cannot throw.
        sv.setFractionalTextSize(SUBS_SIZES[prefs.getInt(KEY_SUBS_SIZE, 1).coerceIn(0, 2)])
    }

    internal fun subsSizeName(i: Int): String = when (i) {
        0 -> "мелкие"
        2 -> "крупные"
        else -> "средние"
    }

    /**
     * Applies the audio and subtitle choice remembered for this file. With no
     * remembered subtitle choice, Russian subtitles go on for non-Russian
     * audio and subtitles stay off otherwise.
     */
    private fun applyRememberedTracks(tracks: Tracks) {
        // Called once per file from onTracksChanged, after the first non-empty tracks arrive. The
        // remembered audio and text keys are either a language or "#n", the forms that trackKey
        // produces.
        val exo = player ?: return
        val remembered = resume.get(resumeKey)
        var params = exo.trackSelectionParameters.buildUpon()
        var touched = false
        // An audio key that matches no track leaves the player's own audio choice untouched.
        remembered?.audio?.let { pick ->
            findTrack(tracks, C.TRACK_TYPE_AUDIO, pick)?.let { (group, i) ->
                params = params.setOverrideForType(
                    TrackSelectionOverride(group.mediaTrackGroup, i))
                touched = true
            }
        }
        // With no remembered choice a default is computed. "off" keeps subtitles off, and any
        // other key is looked up like the audio key.
        when (val sub = remembered?.text) {
            null -> {
                val audioGroup = tracks.groups.firstOrNull {
                    it.type == C.TRACK_TYPE_AUDIO && it.isSelected
                }
                val audioLang = audioGroup?.let { g ->
                    (0 until g.length).firstOrNull(g::isTrackSelected)
                        ?.let { g.getTrackFormat(it).language }
                }
                // Example: audio "eng" counts as foreign, and so does audio with no language,
                // since only a code starting with "ru" counts as Russian.
                val foreign = audioLang?.lowercase()?.startsWith("ru") != true
                // Two lookups are needed because findTrack compares whole language codes: "ru"
                // does not match a "rus" track.
                val ruSub = findTrack(tracks, C.TRACK_TYPE_TEXT, "ru")
                    ?: findTrack(tracks, C.TRACK_TYPE_TEXT, "rus")
                if (foreign && ruSub != null) {
                    params = params
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(TrackSelectionOverride(
                            ruSub.first.mediaTrackGroup, ruSub.second))
                    touched = true
                } else {
                    // Russian audio, or foreign audio without a Russian subtitle track, turns
                    // subtitles off.
                    params = params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    touched = true
                }
            }
            "off" -> {
                params = params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                touched = true
            }
            else -> findTrack(tracks, C.TRACK_TYPE_TEXT, sub)?.let { (group, i) ->
                params = params
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(TrackSelectionOverride(
                        group.mediaTrackGroup, i))
                touched = true
            }
        }
        // Parameters are written only when something changed, so untouched files keep the defaults
        // set in start().
        if (touched) exo.trackSelectionParameters = params.build()
    }

    /**
     * Ordinals count only supported tracks of the given type across all its groups, in order.
     * Example: "#2" is the third supported track, and a language matches case-insensitively.
     */
    private fun findTrack(
        tracks: Tracks, type: Int, key: String
    ): Pair<Tracks.Group, Int>? {
        var ordinal = 0
        tracks.groups.filter { it.type == type }.forEach { group ->
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                val f = group.getTrackFormat(i)
                if (key == "#$ordinal" ||
                    f.language?.equals(key, ignoreCase = true) == true) {
                    return group to i
                }
                ordinal++
            }
        }
        return null
    }

    /** Language when the container provides one, else the supported ordinal. */
    internal fun trackKey(tracks: Tracks, type: Int, group: Tracks.Group, idx: Int): String {
        group.getTrackFormat(idx).language
            ?.takeIf { it != C.LANGUAGE_UNDETERMINED }?.let { return it }
        var ordinal = 0
        tracks.groups.filter { it.type == type }.forEach { g ->
            for (i in 0 until g.length) {
                if (!g.isTrackSupported(i)) continue
                if (g === group && i == idx) return "#$ordinal"
                ordinal++
            }
        }
        return "#0"
    }

    /**
     * Lists the supported audio tracks, then rows for speed, passthrough and, from API 23, the
     * output device.
     */
    private fun showAudioDialog(exo: ExoPlayer) {
        val tracks = exo.currentTracks
        val choices = ArrayList<AudioChoice>()
        tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.forEach { group ->
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                val mark = if (group.isTrackSelected(i)) "●" else "○"
                choices += AudioChoice("$mark  ${describe(group.getTrackFormat(i))}",
                    AudioSelectAction(exo, group, i, this, tracks))
            }
        }
        // With one or no track a toast shows, but the dialog still opens for the other rows.
        if (choices.size <= 1)
            Toast.makeText(this, R.string.no_tracks, Toast.LENGTH_SHORT).show()
        // Same step table as cycleSpeed, used to label the speed that the row will switch to.
        val steps = floatArrayOf(1f, 1.25f, 1.5f)
        val next = steps[(steps.indexOfFirst { it == getSpeed() }.coerceAtLeast(0) + 1) %
            steps.size]
        choices += AudioChoice(
            "⏩  " + getString(R.string.speed_row, "×" + speedName(getSpeed()),
                "×" + speedName(next)),
            ::cycleSpeed,
        )
        val pt = prefs.getBoolean(KEY_PASSTHROUGH, true)
        choices += AudioChoice(
            "⇄  " + getString(R.string.passthrough_row,
                getString(if (pt) R.string.on else R.string.off)),
            ::togglePassthrough,
        )
        if (Build.VERSION.SDK_INT >= 23) {
            choices += AudioChoice(
                "⎙  " + getString(R.string.output_row, currentOutputName()),
                ::showOutputDialog,
            )
        }
        dialog(R.string.tracks_title, choices.map(AudioChoice::label), AudioChoiceClick(choices))
    }

    /**
     * The "off" row and the track rows appear only when text tracks exist; the size row is always
     * there.
     */
    private fun showSubsDialog(exo: ExoPlayer) {
        val tracks = exo.currentTracks
        val choices = ArrayList<SubsChoice>()
        // Off counts as chosen when the text type is disabled in the selection parameters,
        // whichever track is marked as selected.
        val textDisabled = exo.trackSelectionParameters
            .disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        val subGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        if (subGroups.isNotEmpty()) {
            choices += SubsChoice(
                "${if (textDisabled) "●" else "○"}  " + getString(R.string.subtitles_off),
                SubsOffAction(exo, this)
            )
            subGroups.forEach { group ->
                for (i in 0 until group.length) {
                    if (!group.isTrackSupported(i)) continue
                    // While text is disabled no track is marked, so only the off row carries ●.
                    val mark = if (!textDisabled && group.isTrackSelected(i)) "●" else "○"
                    choices += SubsChoice("$mark  ${describe(group.getTrackFormat(i))}",
                        SubsSelectAction(exo, group, i, this, tracks))
                }
            }
        }
        // The subtitle size cycles from this dialog too.
        val size = prefs.getInt(KEY_SUBS_SIZE, 1).coerceIn(0, 2)
        choices += SubsChoice(
            "Аа  " + getString(R.string.subs_size, subsSizeName(size)) +
                "  →  " + subsSizeName((size + 1) % 3),
            SubsSizeAction(size, this),
        )

        // The toast is added when there are no subtitle tracks, and the dialog still opens for the
        // size row.
        if (subGroups.isEmpty())
            Toast.makeText(this, R.string.no_subs, Toast.LENGTH_SHORT).show()
        dialog(R.string.subs_title, choices.map(SubsChoice::label), SubsChoiceClick(choices))
    }

    /** A themed list dialog; if playback was running, the overlay comes back
     *  with its hide delay on dismiss. */
    private fun dialog(title: Int, items: List<String>, onPick: (Int) -> Unit) {
        // Read when the dialog opens, since playback may be paused by the time it is dismissed.
        val playing = player?.isPlaying == true
        AlertDialog.Builder(this, R.style.Theme_DragonPlayer_Dialog)
            .setTitle(title)
            .setItems(items.toTypedArray()) { _, which -> onPick(which) }
            .setOnDismissListener { if (playing) showOverlay(stayVisible = false) }
            .show()
    }

    /**
     * Example: no label, language "eng", 6 channels and mime "audio/ac3" give "английский · 5.1 ·
     * AC3". A format with none of these gets the fallback text.
     */
    private fun describe(f: androidx.media3.common.Format): String {
        val parts = mutableListOf<String>()
        f.label?.let { parts += it }
        f.language?.takeIf { it != C.LANGUAGE_UNDETERMINED }?.let { parts += languageName(it) }
        if (f.channelCount > 0) parts += when (f.channelCount) {
            1 -> "моно"
            2 -> "стерео"
            6 -> "5.1"
            8 -> "7.1"
            else -> "${f.channelCount} кан."
        }
        // Keeps the part after the slash and drops an "x-" prefix, so "audio/x-flac" becomes
        // "FLAC".
        f.sampleMimeType?.let { parts += it.substringAfter('/').removePrefix("x-").uppercase() }
        return parts.ifEmpty { listOf("без названия") }.joinToString(" · ")
    }

    /**
     * Only the first three lowercase characters are compared, so "en" and "eng" match the same
     * entry; any other code is shown as given.
     */
    private fun languageName(code: String) = when (code.lowercase().take(3)) {
        "ru", "rus" -> "русский"
        "en", "eng" -> "английский"
        "uk", "ukr" -> "украинский"
        "de", "deu", "ger" -> "немецкий"
        "fr", "fra", "fre" -> "французский"
        "es", "spa" -> "испанский"
        "it", "ita" -> "итальянский"
        "pl", "pol" -> "польский"
        "lt", "lit" -> "литовский"
        "ja", "jpn" -> "японский"
        "ko", "kor" -> "корейский"
        "zh", "chi", "zho" -> "китайский"
        else -> code
    }

    /**
     * Stays null until an audio decoder reports itself; updateInfo then describes the audio path
     * from the passthrough preference.
     */
    private var audioDecoderName: String? = null
    /**
     * Feeds the info panel; each callback stores its value and redraws the panel if it is shown.
     */
    private val analytics = object : AnalyticsListener {
        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String, initMs: Long, dur: Long
        ) { this@PlayerActivity.decoderName = decoderName; updateInfo() }
        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime, count: Int, elapsed: Long
        ) { droppedFrames += count; updateInfo() }
        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String, initMs: Long, dur: Long
        ) { audioDecoderName = decoderName; updateInfo() }
    }

    /** Tells what went wrong and offers to open the file in another player. */
    private fun showError(error: PlaybackException) {
        // Maps groups of error codes to a user message; the code name is added below so less
        // common errors can still be told apart.
        val message = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
                "Файл не найден. Флешку вынули?"
            // For content URIs the message points to reopening the folder; for other schemes it
            // points to the storage permission.
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION ->
                if (currentUri().scheme == "content")
                    "Не удалось получить доступ к файлам папки. " +
                        "Откройте папку заново из менеджера файлов."
                else
                    "Нет доступа к файлу. Дайте плееру доступ ко всем файлам в настройках."

            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                "Этот формат телевизор не тянет. Можно попробовать другим плеером."

            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED ->
                "Со звуком не вышло: попробуйте другую звуковую дорожку."

            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ->
                "Файл повреждён или такого вида мы не понимаем."

            else -> "Не получилось воспроизвести."
        }
        AlertDialog.Builder(this, R.style.Theme_DragonPlayer_Dialog)
            .setTitle(R.string.error_title)
            .setMessage("$message\n\n(${error.errorCodeName})")
            .setPositiveButton(R.string.error_open_other) { _, _ -> openWithOther() }
            .setNegativeButton(R.string.error_back) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun openWithOther() {
        // Read permission on the URI is granted to whichever player is chosen.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(currentUri(), "video/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(intent, "Открыть другим плеером")
        if (Build.VERSION.SDK_INT >= 24) {
            // Leave this player out of the chooser.
            chooser.putExtra(
                Intent.EXTRA_EXCLUDE_COMPONENTS,
                arrayOf(ComponentName(this, PlayerActivity::class.java)),
            )
        }
        try {
            startActivity(chooser)
        } catch (e: Exception) {
            Toast.makeText(this, "Других плееров на устройстве нет", Toast.LENGTH_LONG).show()
        }
        // The player finishes whether or not another app was started.
        finish()
    }

    private fun hideOverlayNow() {
        handler.removeCallbacks(hideOverlay)
        // Called first because hideMenu re-shows the overlay; the line after it then hides the
        // overlay for good.
        hideMenu()
        overlay.visibility = View.GONE
    }

    /**
     * Held in a field so showOverlay and showMenu can cancel or restart exactly this runnable.
     */
    private val hideOverlay = Runnable {
        // The overlay stays while the menu is open.
        if (menu.visibility != View.VISIBLE) overlay.visibility = View.GONE
    }
    private val hideSeekBig = Runnable { seekBig.visibility = View.GONE }

    /**
     * Always makes the overlay visible; whether it hides again depends on stayVisible, the menu
     * and playWhenReady.
     */
    internal fun showOverlay(stayVisible: Boolean = false) {
        overlay.visibility = View.VISIBLE
        handler.removeCallbacks(hideOverlay)
        // No timed hide while the menu is open: the menu closes itself
        // through its own timer. None while paused either.
        if (!stayVisible && menu.visibility != View.VISIBLE && player?.playWhenReady != false) {
            handler.postDelayed(hideOverlay, OVERLAY_MS)
        }
        updateOverlay()
    }

    private fun updateOverlay() {
        // Does nothing while there is no player.
        val exo = player ?: return
        val length = exo.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        // While a hold is in progress, the clock and bar show the target instead of the live
        // position.
        val position = if (seekHeld && seekTarget >= 0) seekTarget else exo.currentPosition
        timeNow.text = Fmt.time(position)
        timeTotal.text = Fmt.time(length)
        // Scaled to thousandths of the length: 15 minutes of 60 gives 250. An unknown length shows
        // 0.
        progress.progress = if (length > 0) (position * 1000 / length).toInt() else 0
        progress.secondaryProgress =
            if (length > 0) (exo.bufferedPosition * 1000 / length).toInt() else 0
        val playing = exo.isPlaying
        state.text = when {
            exo.playbackState == Player.STATE_BUFFERING -> "…"
            playing -> "▶"
            else -> "❚❚"
        }
        // Touch the button only when its label actually changes.
        val playLabel = getString(if (playing) R.string.menu_play else R.string.menu_resume)
        if (btnPlay.text != playLabel) {
            btnPlay.text = playLabel
            // Paused shows the play icon and playing shows the pause icon.
            icon(btnPlay, if (playing) R.drawable.ic_m_pause else R.drawable.ic_m_play)
        }
        val speed = getSpeed()
        val speedMark = if (speed == 1f) "" else "  ×" + speedName(getSpeed())
        // Example: the second of five files gets the prefix "2 из 5 · "; a single file gets no
        // prefix.
        titleView.text = (if (playlist.size > 1) "${index + 1} из ${playlist.size} · " else "") +
                currentTitle + speedMark
    }

    /**
     * Hides the panel when turned off; otherwise rebuilds all of its text from the live player.
     */
    private fun updateInfo() {
        if (!infoShown) {
            info.visibility = View.GONE
            return
        }
        val exo = player ?: return
        // The frame rate appears only when the format reports a positive one.
        val video = exo.videoFormat?.let {
            "${it.width}×${it.height}${if (it.frameRate > 0) " @ %.1f".format(it.frameRate) else ""} " +
                "· ${it.sampleMimeType ?: "?"}"
        } ?: "—"
        val audio = exo.audioFormat?.let {
            "${it.sampleMimeType ?: "?"} · ${it.channelCount} кан. · ${it.sampleRate} Гц"
        } ?: "—"
        // A reported audio decoder means decoded audio; without one, the passthrough preference
        // decides the label.
        val audioPath = audioDecoderName?.let { "декодер $it" }
            ?: if (prefs.getBoolean(KEY_PASSTHROUGH, true)) "как есть на выход (без пережатия)" else "—"
        info.text = """
            |${Fmt.appVersion(this)}
            |Видео:    $video
            |Декодер:  $decoderName
            |Звук:     $audio
            |Путь зв.: $audioPath · выход: ${currentOutputName()}
            |Пропущено кадров: $droppedFrames
            |Буфер:    ${Fmt.time(exo.bufferedPosition - exo.currentPosition)} вперёд
            |Файл:     ${currentUri().lastPathSegment}
            |Серия:    ${index + 1} из ${playlist.size}
        """.trimMargin()
        info.visibility = View.VISIBLE
    }

    /**
     * Routes player events into the overlay, the session, end-of-file handling, track restoring
     * and error dialogs.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            buffering.visibility =
                if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            // Handled before updateOverlay, so the countdown panel is up by the time the overlay
            // redraws.
            if (state == Player.STATE_ENDED) onEnded()
            updateOverlay()
            updateSessionState()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            updateOverlay()
            updateSessionState()
            // Pause always means "come and see": show the overlay and keep it
            // until playback resumes (updateOverlay renders it as paused); then it hides as usual.
            if (!isPlaying &&
                player?.playbackState != Player.STATE_ENDED) showOverlay(stayVisible = true)
            else if (isPlaying && overlay.visibility == View.VISIBLE) showOverlay(stayVisible = false)
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Applied once per file; doing it again would undo a menu pick.
            if (tracksApplied || tracks.groups.isEmpty()) return
            tracksApplied = true
            applyRememberedTracks(tracks)
        }

        // Every playback error opens the error dialog, whose choices both finish the activity.
        override fun onPlayerError(error: PlaybackException) = showError(error)
    }

    /** Refreshes the overlay and the info panel twice a second. */
    private val ticker = object : Runnable {
        override fun run() {
            // Skips the overlay update while it is hidden; the info panel follows its own flag.
            if (overlay.visibility == View.VISIBLE) updateOverlay()
            if (infoShown) updateInfo()
            handler.postDelayed(this, 500L)
        }
    }

    /**
     * Intent extra names, preference keys and timing constants shared with callers of this
     * activity.
     */
    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_SUBTITLE = "subtitle"
        const val EXTRA_SUBTITLES = "subtitles"
        const val EXTRA_PLAYLIST = "playlist"
        const val EXTRA_PLAYLIST_INDEX = "playlist_index"
        const val EXTRA_PLAYLIST_SUBTITLES = "playlist_subtitles"

        /** The last played URI and the time it was opened. */
        const val KEY_LAST_URI = "last_uri"
        const val KEY_LAST_URI_AT = "last_uri_at"
        const val LAST_URI_FRESH_MS = 120_000L
        private const val KEY_PASSTHROUGH = "passthrough"
        internal const val KEY_OUTPUT_TYPE = "output_type" // -1 = system default
        private const val KEY_SPEED = "speed"
        const val PREFS = "player"
        /**
         * Length of one ◄/► tap in milliseconds, applied on key-up.
         */
        const val TAP_STEP_MS = 10_000L
        /**
         * Time the overlay stays up after showOverlay while playing.
         */
        const val OVERLAY_MS = 3_000L
        /**
         * Idle time before the menu closes itself; every key the menu receives restarts it.
         */
        const val MENU_MS = 3_000L
        /**
         * Seconds counted down before the next file of the list starts.
         */
        const val NEXT_SECONDS = 5
        private const val KEY_ASPECT = "aspect"
        internal const val KEY_SUBS_SIZE = "subs_size"
        /** Fractions of the view height: small / default / large. */
        internal val SUBS_SIZES = floatArrayOf(0.045f, 0.0633f, 0.085f)

        /**
         * Opens a single URI with an optional title; read permission on the URI goes with the
         * intent.
         */
        fun open(context: Context, uri: Uri, title: String?) {
            context.startActivity(
                Intent(context, PlayerActivity::class.java)
                    .setData(uri)
                    .putExtra(EXTRA_TITLE, title)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }
}
