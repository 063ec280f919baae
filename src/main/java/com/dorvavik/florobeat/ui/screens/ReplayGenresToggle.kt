/*
 * Stateless (Boolean) -> Unit whose invoke forwards its argument to AppSettings.setReplayGenres.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class ReplayGenresToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setReplayGenres(value)
    }
}
