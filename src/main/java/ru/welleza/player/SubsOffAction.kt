/*
 * Turns subtitles off and remembers that for resuming. Text tracks are disabled in the player's
 * selection parameters. The saved entry keeps its audio part and gets "off" as its text part.
 */
package ru.welleza.player

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

internal class SubsOffAction(
    private val player: ExoPlayer,
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        activity.resume.saveTracks(
            activity.resumeKey,
            activity.resume.get(activity.resumeKey)?.audio,
            "off"
        )
    }
}
