/*
 * As a (Boolean) -> Unit, an instance can stand in wherever a Boolean handler is expected; invoke
 * forwards the argument unchanged.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

/** Writes the AppSettings hideVolumeBar setting. */
internal class HideVolumeBarToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setHideVolumeBar(value)
    }
}
