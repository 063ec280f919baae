package com.dorvavik.florobeat.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.stats.Backup

/**
 * Imports the backup at [source] and writes a localized success line (months imported
 * and their start) or failure line into [importStatus].
 */
internal suspend fun importBackup(context: Context, source: Uri, importStatus: MutableState<String?>) {
    val result = Backup.importFrom(context, source)
    // The success branch runs only when exceptionOrNull is null, so getOrThrow cannot throw. A
    // failure with a null message shows the generic unknown-error text.
    val message = result.exceptionOrNull()
        ?.let { ex ->
            context.getString(R.string.import_failed, ex.message ?: context.getString(R.string.unknown_error))
        }
        ?: result.getOrThrow().let { summary ->
            context.getString(
                R.string.import_succeeded,
                countOfMonths(context, summary.months),
                summary.from
            )
        }
    importStatus.value = message
}
