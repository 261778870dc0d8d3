/*
 * Runs the action stored at the clicked position; a position outside the list throws.
 */
package ru.welleza.player

internal class AudioChoiceClick(
    private val choices: ArrayList<AudioChoice>,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        choices[which].apply.invoke()
    }
}
