/*
 * Being a (Boolean) -> Unit, an instance can serve as a Boolean callback; invoking it calls
 * AppSettings.setExportDownloads.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class ExportDownloadsToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setExportDownloads(value)
    }
}
