/*
 * Maps platform MediaSession commands onto the ExoPlayer and the owning PlayerActivity. Play,
 * pause and seeks act on the player directly and then show the activity's overlay. Stop closes the
 * activity. Track skips and fast-forward or rewind go through activity methods. One remote button
 * is handled before default dispatch.
 */
package ru.welleza.player

import android.content.Intent
import android.media.session.MediaSession
import android.view.KeyEvent
import androidx.media3.exoplayer.ExoPlayer

/**
 * Команды сессии (пульт, шторка).
 */
class PlayerSessionCallback(
    private val player: ExoPlayer,
    private val activity: PlayerActivity
) : MediaSession.Callback() {

    override fun onPlay() {
        player.play(); activity.showOverlay()
    }

    override fun onPause() {
        player.pause(); activity.showOverlay()
    }

    override fun onStop() {
        // Stop finishes the whole activity instead of only halting the player.
        activity.finish()
    }

    override fun onSkipToNext() {
        // Passes index plus or minus one with no bounds check here.
        activity.goTo(activity.index + 1)
    }

    override fun onSkipToPrevious() {
        activity.goTo(activity.index - 1)
    }

    override fun onFastForward() {
        // Fast-forward and rewind step by 60,000 ms, one minute, through seekBy.
        activity.seekBy(60_000)
    }

    override fun onRewind() {
        activity.seekBy(-60_000)
    }

    override fun onSeekTo(pos: Long) {
        player.seekTo(pos); activity.showOverlay()
    }

    // Кнопка SKIP_BACKWARD пульта → перемотка в начало.
    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
        val ev =
            mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        // Only the key-down event is consumed, so one press restarts playback once.
        if (ev != null && ev.action == KeyEvent.ACTION_DOWN && ev.keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) {
            player.seekTo(0); activity.showOverlay()
            return true
        }
        // Other buttons go to the default handling, which dispatches them to the callbacks above.
        return super.onMediaButtonEvent(mediaButtonIntent)
    }
}
