/*
 * Advances the subtitle size to the next of three steps, saves it in prefs, applies it to the
 * player's subtitle view and shows a toast naming it.
 */
package ru.welleza.player

import android.widget.Toast

internal class SubsSizeAction(
    private val size: Int,
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        // Циклически переключаем один из трёх размеров субтитров
        val idx = (size + 1) % 3
        activity.prefs.edit().putInt(PlayerActivity.KEY_SUBS_SIZE, idx).apply()
        activity.playerView.subtitleView?.setFractionalTextSize(PlayerActivity.SUBS_SIZES[idx])
        Toast.makeText(
            activity,
            activity.getString(R.string.subs_size, activity.subsSizeName(idx)),
            Toast.LENGTH_SHORT
        ).show()
    }
}
