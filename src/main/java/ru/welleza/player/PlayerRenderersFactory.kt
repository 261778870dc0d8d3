/*
 * Supplies ExoPlayer renderers that differ from the defaults only in the audio sink. With
 * passthrough on, the sink gets the capabilities the device reports, so encoded formats it
 * supports go to AudioTrack undecoded. Otherwise it gets the library's default capabilities, which
 * list only PCM, so compressed audio is decoded first.
 */
package ru.welleza.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * Рендереры не по умолчанию: AC3/E-AC3/DTS отдаём AudioTrack как есть (passthrough).
 */
@OptIn(UnstableApi::class)
class PlayerRenderersFactory(
    activity: PlayerActivity,
    private val passthrough: Boolean,
) : DefaultRenderersFactory(activity) {

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): AudioSink {
        // The float output and playback-params flags are passed through from the base factory
        // unchanged.
        return DefaultAudioSink.Builder(context)
            .setAudioCapabilities(
                if (passthrough) AudioCapabilities.getCapabilities(context)
                else AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES
            )
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
    }
}
