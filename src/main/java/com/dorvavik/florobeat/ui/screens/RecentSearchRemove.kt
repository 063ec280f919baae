/*
 * Calls the given removal callback with its stored recent search term.
 */
package com.dorvavik.florobeat.ui.screens

internal class RecentSearchRemove(
    private val onRemove: (String) -> Unit,
    private val term: String,
) : Function0<Unit> {

    override operator fun invoke() = onRemove(term)
}
