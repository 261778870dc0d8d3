/*
 * Runs the subtitle action stored at the clicked position; a bad position throws.
 */
package ru.welleza.player

internal class SubsChoiceClick(
    private val choices: ArrayList<SubsChoice>,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        choices[which].apply.invoke()
    }
}
