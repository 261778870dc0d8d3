package ru.welleza.player

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer

/**
 * The host's audio output: plays PCM at the pace of the app's clock, as a device does, where
 * Robolectric's stock AudioTrack takes every frame at once. It holds half a second of frames;
 * the playback head moves on with SystemClock while the track plays.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @field:RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var played = 0L
    private var clockAt = -1L

    private val frameBytes: Int
        get() = track.channelCount * when (track.audioFormat) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
            AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_32BIT -> 4
            else -> 2
        }

    private fun head(): Long {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING && clockAt >= 0) {
            played = minOf(written, played + (now - clockAt) * track.sampleRate / 1000)
        }
        clockAt = now
        return played
    }

    private fun take(size: Int): Int {
        val room = (track.sampleRate / 2 - (written - head())).coerceAtLeast(0) * frameBytes
        val accepted = minOf(size.toLong(), room).toInt() / frameBytes * frameBytes
        written += accepted / frameBytes
        return accepted
    }

    @Implementation
    override fun native_write_byte(a: ByteArray, off: Int, size: Int, format: Int, blocking: Boolean) =
        take(size)

    @Implementation
    override fun native_write_native_bytes(b: ByteBuffer, pos: Int, size: Int, format: Int, blocking: Boolean) =
        take(size)

    @Implementation
    override fun getPlaybackHeadPosition(): Int = head().toInt()

    @Implementation
    override fun play() {
        super.play()
        clockAt = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun flush() {
        super.flush()
        written = 0
        played = 0
    }
}
