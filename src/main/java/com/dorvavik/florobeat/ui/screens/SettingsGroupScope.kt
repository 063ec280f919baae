/*
 * Collects the rows of one settings group that pass a shared SettingsSearch filter. Each row()
 * call tests the group header with that row's keywords and keeps matches in entries, in call
 * order.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.runtime.Composable

internal class SettingsGroupScope(
    private val search: SettingsSearch,
    private val header: String?
) {

    val entries: MutableList<Entry> = mutableListOf()

    fun row(
        vararg keywords: String,
        divided: Boolean = true,
        content: @Composable () -> Unit
    ) {
        // The group header is searched together with the row's own keywords
        if (this.search.matches(this.header, *keywords)) {
            // A row that fails the filter is dropped, so entries can end up empty.
            this.entries.add(Entry(divided, content))
        }
    }

    class Entry(
        val divided: Boolean,
        val content: @Composable () -> Unit
    )

}
