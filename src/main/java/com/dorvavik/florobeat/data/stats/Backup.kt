package com.dorvavik.florobeat.data.stats

import android.content.Context
import android.net.Uri
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/** What a backup file holds: the listening stats by month. */
@Serializable
private class BackupFile(val version: Int = 1, val months: Map<String, MonthStats>)

/** An import's outcome: how many months came in, and the first of them as shown text. */
data class ImportSummary(val months: Int, val from: String)

/** Export and import of the listening stats as a JSON file the user picks. */
object Backup {

    /** Writes every month to [target]; gives the number of months written. */
    suspend fun exportTo(context: Context, target: Uri): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val months = ListeningStats.months.value.filterValues { it.songs.isNotEmpty() }
            val text = ListeningStats.json.encodeToString(BackupFile.serializer(), BackupFile(months = months))
            val out = context.contentResolver.openOutputStream(target, "wt") ?: error("Can't open $target")
            out.use { it.write(text.toByteArray()) }
            months.size
        }
    }

    /** Replaces the listening stats with the backup at [source]. */
    suspend fun importFrom(context: Context, source: Uri): Result<ImportSummary> = withContext(Dispatchers.IO) {
        runCatching {
            val input = context.contentResolver.openInputStream(source) ?: error("Can't open $source")
            val text = input.use { it.readBytes().decodeToString() }
            val months = ListeningStats.json.decodeFromString(BackupFile.serializer(), text).months
                .filterValues { it.songs.isNotEmpty() }
            require(months.values.all { it.hours.size == 24 }) { "Damaged listening stats" }
            // Month keys are checked before anything is replaced, so a damaged file changes nothing.
            val first = months.keys.map { YearMonth.parse(it) }.minOrNull() ?: error("No listening stats in the file")
            ListeningStats.replaceAll(months)
            ImportSummary(months.size, first.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.getDefault())))
        }
    }
}
