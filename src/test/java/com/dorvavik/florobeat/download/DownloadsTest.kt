/*
 * Runs Downloads against StandInServer. The tests cover a full download that writes a tagged file
 * with artwork and lyrics, keeping an existing lossless file under LOSSLESS quality, a failure
 * that stays until dismissed, deleting a selection, and dropping a record whose file has gone.
 * start calls init on AppSettings and Downloads again before every test. The download helper
 * starts a download and suspends on Downloads.active until that id is neither queued nor running,
 * then returns its state; null means the entry has left the map. saveByHand writes a file into
 * DownloadStore's directory and records its URI and Meta directly, with no fetch.
 */
package com.dorvavik.florobeat.download

import com.dorvavik.florobeat.data.lyrics.EmbeddedLyrics
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.data.settings.DownloadQuality
import com.dorvavik.florobeat.deleteSelectedDownloads
import com.dorvavik.florobeat.standin.StandInServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Downloads from the stand-in server: saving with tags, the list, failures and deleting. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var base: String

    @Before
    fun start() {
        base = StandInServer.start()
        AppSettings.init(app)
        AppSettings.setPaxSenixApiKey("")
        Downloads.init(app)
    }

    private fun song(id: String, title: String) =
        Song(id, title, "Marisol Vega", "$base/thumb/$id", "3:16", "Low Tides")

    /** Starts [song]'s download and waits until it has left the downloads in flight. */
    private fun download(song: Song): DownloadState? = runBlocking {
        Downloads.download(app, song)
        // A missing entry also passes this filter, because null is neither Queued nor Running, so
        // a download removed from active after finishing yields null. The 90-second timeout fails
        // the test instead of hanging.
        withTimeout(90_000) { Downloads.active.first { it[song.videoId] !is DownloadState.Queued && it[song.videoId] !is DownloadState.Running } }[song.videoId]
    }

    /** A download recorded by hand: a file in the store and its record. */
    private fun saveByHand(song: Song, ext: String): File {
        val file = File(DownloadStore.dir(app), DownloadStore.fileNameFor(song, ext)).apply { writeBytes(ByteArray(64)) }
        val uri = android.net.Uri.fromFile(file).toString()
        // record takes two transforms, one for the id-to-URI map and one for the metadata map.
        // Both are updated so the entry looks like a finished download.
        Downloads.record({ it + (song.videoId to uri) }) { it + (song.videoId to Downloads.Meta(song.videoId, song.title, song.artist, uri = uri)) }
        return file
    }

    @Test
    fun downloadSavesATaggedFileAndListsIt() = runBlocking {
        val tide = song("mvTideLine1", "Tide Line")
        // null means the download ended and left the active map, as opposed to ending in a Failed
        // state.
        assertEquals(null, download(tide))
        val uri = Downloads.saved.value.getValue("mvTideLine1")
        // The saved value is a URI string, and toUri(...).path turns it into the file path that
        // jaudiotagger opens.
        val tag = AudioFileIO.read(File(Downloads.toUri(uri).path!!)).tag
        assertEquals("Tide Line" to "Marisol Vega", tag.getFirst(FieldKey.TITLE) to tag.getFirst(FieldKey.ARTIST))
        assertEquals("Low Tides", tag.getFirst(FieldKey.ALBUM))
        assertNotNull(tag.firstArtwork)
        // The lyrics written into the file read back as the player reads a local file's.
        assertEquals("Salt on the window and the tide coming in", EmbeddedLyrics.forUri(app, uri)!!.first().text)
        val listed = Downloads.getDownloadedSongs(app).single()
        assertEquals("mvTideLine1" to uri, listed.videoId to listed.localUri)
        assertEquals("m4a", listed.audioFormat)
    }

    @Test
    fun losslessQualityKeepsAnExistingLosslessFile() {
        AppSettings.setDownloadQuality(DownloadQuality.LOSSLESS)
        val salt = song("mvSaltRoad2", "Salt Road")
        // 128 bytes of the value 7 are not a real FLAC file. The length check below therefore
        // shows the file was kept and recorded, not replaced by a new download.
        val flac = File(DownloadStore.dir(app), DownloadStore.fileNameFor(salt, "flac")).apply { writeBytes(ByteArray(128) { 7 }) }
        assertEquals(null, download(salt))
        assertEquals(android.net.Uri.fromFile(flac).toString(), Downloads.saved.value["mvSaltRoad2"])
        assertEquals("flac", Downloads.savedMetadata.value.getValue("mvSaltRoad2").downloadFormat)
        assertEquals(128, flac.length().toInt())
        // Resets the quality so that later tests do not inherit LOSSLESS.
        AppSettings.setDownloadQuality(DownloadQuality.HIGH)
    }

    @Test
    fun failureIsShownUntilDismissed() {
        val missing = song("noSuchVid00", "Nothing")
        // An unknown track ends as Failed with this exact message, and nothing is added to the
        // saved map.
        assertEquals(DownloadState.Failed("No downloadable audio for this track"), download(missing))
        assertFalse("noSuchVid00" in Downloads.saved.value)
        Downloads.dismissFailure("noSuchVid00")
        // The failed entry stays in active until dismissFailure removes it.
        assertFalse("noSuchVid00" in Downloads.active.value)
    }

    @Test
    fun deletingASelectionRemovesTheirFiles() = runBlocking {
        val one = song("mvTideLine1", "Tide Line")
        val two = song("mvSaltRoad2", "Salt Road")
        val kept = song("mvHarbor003", "Harbor")
        val files = listOf(saveByHand(one, "m4a"), saveByHand(two, "m4a"))
        val keptFile = saveByHand(kept, "m4a")
        // Both selected files and their saved entries go, while the third download is left as it
        // was.
        deleteSelectedDownloads(listOf(one, two), app)
        assertTrue(files.none { it.exists() } && keptFile.exists())
        assertEquals(setOf("mvHarbor003"), Downloads.saved.value.keys)
    }

    @Test
    fun recordWhoseFileIsGoneLeavesTheList() = runBlocking {
        val one = song("mvTideLine1", "Tide Line")
        saveByHand(song("mvSaltRoad2", "Salt Road"), "m4a")
        // The file is deleted after its record was made. getDownloadedSongs is expected to drop
        // that record from both maps and list only the song whose file still exists.
        saveByHand(one, "m4a").delete()
        assertEquals(listOf("mvSaltRoad2"), Downloads.getDownloadedSongs(app).map { it.videoId })
        assertFalse("mvTideLine1" in Downloads.savedMetadata.value || "mvTideLine1" in Downloads.saved.value)
    }
}
