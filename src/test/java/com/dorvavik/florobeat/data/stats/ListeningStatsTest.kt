/*
 * Round-trips listening stats through Backup export and import, using Robolectric's shadow content
 * resolver to serve a content URI. freshStore deletes the stats file and calls init again, so both
 * memory and disk are empty, and play records three listens of two songs. The ALL_TIME summary
 * taken before export must equal the one after import into an empty store and again after a
 * further init. A JSON file without the backup shape must fail to import and leave the summary
 * unchanged.
 */
package com.dorvavik.florobeat.data.stats

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListeningStatsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val first = Song("v1", "First Light", "Aurora Lane", albumName = "Dawn")
    private val second = Song("v2", "Night Drive", "The Meridians", albumName = "Roads")

    /** A fresh store: no file, nothing in memory. */
    private fun freshStore() {
        File(context.filesDir, "listening_stats.json").delete()
        ListeningStats.init(context)
    }

    @Before
    fun setUp() {
        // Genre lookups go online; these tests are about counting.
        AppSettings.setReplayGenres(false)
        freshStore()
    }

    /** As PlaybackService reports: each listen once it ends, with the time heard. */
    private fun play() {
        // The second song gets 120 000 ms and the first gets 330 000 ms over two listens, so the
        // summary has different totals per song to compare.
        ListeningStats.record(second, 120_000)
        ListeningStats.record(first, 180_000)
        ListeningStats.record(first, 150_000)
    }

    @Test
    fun exportThenImportOnAFreshStoreGivesTheSameSummary() = runBlocking {
        play()
        val before = ListeningStats.summary(ReplayPeriod.ALL_TIME)
        // The user's picked document, as a content provider would hand it over.
        val file = Uri.parse("content://documents/backup.json")
        // registerOutputStream sends whatever the export writes to this URI into `written`.
        // registerInputStream below then serves the same bytes back for the import.
        val resolver = shadowOf(context.contentResolver)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(file, written)
        // All three listens were just recorded, and the export count of 1 matches the single month
        // that the import reports.
        assertEquals(1, Backup.exportTo(context, file).getOrThrow())
        resolver.registerInputStream(file, ByteArrayInputStream(written.toByteArray()))

        freshStore()
        // Confirms the fresh store really is empty before importing, so the equality that follows
        // can only come from the backup file.
        assertEquals(0L, ListeningStats.summary(ReplayPeriod.ALL_TIME).totalMs)
        val imported = Backup.importFrom(context, file).getOrThrow()
        assertEquals(1, imported.months)
        assertEquals(before, ListeningStats.summary(ReplayPeriod.ALL_TIME))

        // The import was saved: a restart reads it back.
        ListeningStats.init(context)
        assertEquals(before, ListeningStats.summary(ReplayPeriod.ALL_TIME))
    }

    @Test
    fun aFileThatIsNoBackupChangesNothing() = runBlocking {
        play()
        val before = ListeningStats.summary(ReplayPeriod.ALL_TIME)
        val file = Uri.parse("content://documents/other.json")
        // Valid JSON, but not in the backup's shape.
        shadowOf(context.contentResolver).registerInputStream(file, ByteArrayInputStream("""{"songs": []}""".toByteArray()))
        assert(Backup.importFrom(context, file).isFailure)
        assertEquals(before, ListeningStats.summary(ReplayPeriod.ALL_TIME))
    }
}
