/*
 * Shows one subtitle track and records it for resuming. It pins track index of group g and stores
 * a text key from activity.trackKey, keeping the saved audio part.
 */
package ru.welleza.player

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class SubsSelectAction(
    private val player: ExoPlayer,
    private val g: Tracks.Group,
    private val index: Int,
    private val activity: PlayerActivity,
    private val tracks: Tracks
) : () -> Unit {
    override fun invoke() {
        // The disabled flag left by SubsOffAction is cleared in the same builder; otherwise the
        // override would show nothing.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, index))
            .build()
        activity.resume.saveTracks(
            activity.resumeKey,
            activity.resume.get(activity.resumeKey)?.audio,
            activity.trackKey(tracks, C.TRACK_TYPE_TEXT, g, index)
        )
    }
}
