/*
 * A (Boolean) -> Unit function object that passes every received value to
 * AppSettings.setDontRepeatSuggestions.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class DontRepeatSuggestionsToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setDontRepeatSuggestions(value)
    }
}
