/*
 * Stores the output device picked in a list where position 0 means no preferred device and later
 * positions map onto devs shifted by one.
 */
package ru.welleza.player

import android.media.AudioDeviceInfo

internal class OutputSelectListener(
    private val devs: List<AudioDeviceInfo>,
    private val activity: PlayerActivity
) : (Int) -> Unit {
    override fun invoke(choice: Int) {
        // Position 0 stores -1; position 2 stores devs[1].type.
        val type = if (choice == 0) -1 else devs[choice - 1].type
        activity.prefs.edit().putInt(PlayerActivity.KEY_OUTPUT_TYPE, type).apply()
        // Applied at once only when a player exists.
        activity.player?.let(activity::applyPreferredOutput)
    }
}
