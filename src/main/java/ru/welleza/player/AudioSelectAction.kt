/*
 * Switches playback to one audio track and records that pick for resuming. The player gets an
 * override pinning track index of group g. The resume entry under activity.resumeKey gets a new
 * audio key from activity.trackKey, while its stored text part is carried over unchanged.
 */
package ru.welleza.player

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class AudioSelectAction(
    private val player: ExoPlayer,
    private val g: Tracks.Group,
    private val index: Int,
    private val activity: PlayerActivity,
    private val tracks: Tracks,
) : () -> Unit {
    override fun invoke() {
        // setOverrideForType replaces any earlier override of the same track type, so only this
        // audio track stays pinned.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, index))
            .build()
        // With no saved entry yet, null is passed as the text part.
        activity.resume.saveTracks(
            activity.resumeKey,
            activity.trackKey(tracks, C.TRACK_TYPE_AUDIO, g, index),
            activity.resume.get(activity.resumeKey)?.text
        )
    }
}
