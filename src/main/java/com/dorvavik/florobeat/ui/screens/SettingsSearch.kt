/*
 * Case-insensitive substring filter over settings keywords that remembers whether any check has
 * matched.
 */
package com.dorvavik.florobeat.ui.screens

internal class SettingsSearch(query: String) {

    private val needle: String = query.trim()

    var anyMatch: Boolean = false

        private set

    fun matches(vararg keywords: String?): Boolean {

        // A blank query matches everything, and null keywords never match.
        val matched = this.needle.isEmpty() || keywords.any { keyword ->

            keyword?.contains(this.needle, ignoreCase = true) == true

        }

        if (matched) {

            // Never reset, so it stays true after the first match.
            this.anyMatch = true

        }

        return matched

    }

}
