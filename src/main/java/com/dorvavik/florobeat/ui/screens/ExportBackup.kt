package com.dorvavik.florobeat.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.stats.Backup

/**
 * Exports the backup to [target] and writes a localized success or failure line
 * into [exportStatus]. A failure without a message falls back to a generic error text.
 */
internal suspend fun exportBackup(context: Context, target: Uri, exportStatus: MutableState<String?>) {
    val result = Backup.exportTo(context, target)
    // The elvis branch runs only on success, because getString never returns null. So getOrThrow
    // cannot throw here and always yields the exported month count.
    val message = result.exceptionOrNull()
        ?.let { ex ->
            context.getString(R.string.export_failed, ex.message ?: context.getString(R.string.unknown_error))
        }
        ?: context.getString(R.string.export_succeeded, countOfMonths(context, result.getOrThrow()))
    exportStatus.value = message
}
