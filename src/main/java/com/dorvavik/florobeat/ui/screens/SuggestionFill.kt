/*
 * Calls the given fill callback with its stored suggestion term.
 */
package com.dorvavik.florobeat.ui.screens

internal class SuggestionFill(
    private val onFill: (String) -> Unit,
    private val term: String,
) : Function0<Unit> {

    override operator fun invoke() = onFill(term)
}
