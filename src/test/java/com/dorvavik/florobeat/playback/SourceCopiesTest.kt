/*
 * Runs the playback service with the sample addon registered in SourceRegistry, and checks which
 * copy of a track plays by reading the declared codec from NerdStats. Setup initialises settings
 * and the registry, saves the addon from the manifest that StandInServer serves, and only then
 * installs the host and connects. Teardown removes every saved source, so the next test starts
 * without the addon. A declared codec of flac is the sign that the addon's copy was chosen over
 * YouTube's.
 */
package com.dorvavik.florobeat.playback

import android.app.Application
import android.os.Bundle
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.waitUntil
import com.dorvavik.florobeat.QueueSource
import com.dorvavik.florobeat.data.NerdStats
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.data.sources.SourceRegistry
import com.dorvavik.florobeat.playFrom
import com.dorvavik.florobeat.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The service with the sample addon added: substitutes where YouTube has no stream, upgrades where it has. */
@RunWith(RobolectricTestRunner::class)
class SourceCopiesTest {
    private lateinit var controller: MediaController
    private val album = QueueSource("Signal Fires", PlaybackSourceType.ALBUM, "MPREb_standinSignalFire")

    @Before
    fun connect() {
        val base = StandInServer.start()
        val app: Application = RuntimeEnvironment.getApplication()
        AppSettings.init(app)
        SourceRegistry.init(app)
        addSample()
        PlaybackHost.install(app)
        controller = PlaybackHost.connect(app)
    }

    private fun addSample() = runBlocking {
        // identify reads the manifest at this URL and yields a config. getOrThrow makes setup fail
        // if it cannot, and save then registers the config.
        SourceRegistry.save(SourceRegistry.identify("${StandInServer.start()}/addons/sample/manifest.json", null).getOrThrow())
    }

    @After
    fun release() {
        if (::controller.isInitialized) controller.release()
        PlaybackHost.uninstall()
        // Walks the current config list and removes each entry by its id.
        SourceRegistry.configs.value.forEach { SourceRegistry.remove(it.id) }
    }

    @Test
    fun trackWithNoYouTubeStreamPlaysThroughTheAddonsSubstitute() {
        // The stand-in refuses every YouTube URL of this track; the addon has it in FLAC.
        val wire = Song("ktHighWr003", "High Wire", "Kite Theory", duration = "3:48")
        runBlocking { playFrom(controller, listOf(wire), 0, album) }
        // Up to 60 s, which leaves time for the failed YouTube lookups before the substitute
        // plays.
        waitUntil(60) { controller.isPlaying && controller.currentPosition > 1_000 }
        assertEquals(wire.videoId, controller.currentMediaItem?.mediaId)
        // The flac codec shows the addon's copy is the one playing, under the song's own media id.
        assertEquals("flac", NerdStats.declaredFormat(wire.videoId)?.codec)
    }

    @Test
    fun betterCopyTakesOverFromYouTubesAacAtTheSamePlace() {
        val tide = Song("mvTideLine1", "Tide Line", "Marisol Vega", duration = "3:16")
        runBlocking { playFrom(controller, listOf(tide), 0, album) }
        // Starts on YouTube's copy; waits until the declared codec switches to flac.
        waitUntil(60) { NerdStats.declaredFormat(tide.videoId)?.codec == "flac" }
        // The copy has the same length, so it stays once the player knows its duration.
        waitUntil { controller.isPlaying && controller.currentPosition > 3_000 }
        assertEquals("flac", NerdStats.declaredFormat(tide.videoId)?.codec)
        // The media id is unchanged, so the swap happened inside the same queue item.
        assertEquals(tide.videoId, controller.currentMediaItem?.mediaId)
    }

    @Test
    fun upgradeQualityAskedFromTheSheetLooksAgainForABetterCopy() {
        // No source when the song starts, so its first look finds nothing; the addon comes later.
        SourceRegistry.configs.value.forEach { SourceRegistry.remove(it.id) }
        val tide = Song("mvTideLine1", "Tide Line", "Marisol Vega", duration = "3:16")
        // Clears any codec recorded for tide earlier, so the null check below reflects only this
        // play.
        NerdStats.clearDeclared(tide.videoId)
        runBlocking { playFrom(controller, listOf(tide), 0, album) }
        waitUntil(60) { controller.isPlaying && controller.currentPosition > 1_000 }
        assertEquals(null, NerdStats.declaredFormat(tide.videoId)?.codec)
        addSample()
        // Sends the custom ACTION_UPGRADE_QUALITY command with empty bundles. The addon saved just
        // before is now there to answer the new search.
        controller.sendCustomCommand(SessionCommand(ACTION_UPGRADE_QUALITY, Bundle.EMPTY), Bundle.EMPTY)
        waitUntil(60) { NerdStats.declaredFormat(tide.videoId)?.codec == "flac" }
    }
}
