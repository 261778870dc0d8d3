/*
 * Pairs a subtitle menu label with the action its entry runs.
 */
package ru.welleza.player

data class SubsChoice(
    val label: String,
    val apply: () -> Unit
) {
    override fun toString(): String = "Choice(label=$label, apply=$apply)"
}
