/*
 * Calls the given click callback with its stored recent search term.
 */
package com.dorvavik.florobeat.ui.screens

internal class RecentSearchTermClick(
    private val onClick: (String) -> Unit,
    private val term: String,
) : Function0<Unit> {

    override operator fun invoke() = onClick(term)
}
