/*
 * Exercises the addon source path against the sample addon served by StandInServer. The tests
 * cover identifying a config from a manifest URL, probing its health, saving it into
 * SourceRegistry, resolving download streams through SourceResolver and ranking sources with
 * bestAcross. setUp starts the server and initialises the registry. removeAddons deletes every
 * saved config after each test, so one test's addon never appears in another test's active list.
 * Fake is an in-memory MusicSource for the ranking test: it returns one fixed song and a stream in
 * the format it was given.
 */
package com.dorvavik.florobeat.data.sources

import androidx.test.core.app.ApplicationProvider
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.standin.StandInServer
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Addon sources against the sample addon on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private lateinit var manifestUrl: String
    /**
     * The match target is built once from a song with a duration and serves as the track that the
     * resolver and bestAcross look for among search results.
     */
    private val tideLine = TrackMatcher.targetOf(Song("mvTideLine1", "Tide Line", "Marisol Vega", duration = "3:16"))

    @Before
    fun setUp() {
        manifestUrl = StandInServer.start() + "/addons/sample/manifest.json"
        SourceRegistry.init(ApplicationProvider.getApplicationContext())
    }

    @After
    fun removeAddons() = SourceRegistry.configs.value.forEach { SourceRegistry.remove(it.id) }

    /**
     * Identifies and saves the sample addon; getOrThrow makes a failed identify fail the calling
     * test right here.
     */
    private fun addSample(): SourceConfig = runBlocking {
        SourceRegistry.identify(manifestUrl, null).getOrThrow().also { SourceRegistry.save(it) }
    }

    @Test
    fun sampleAddonAddedByUrlIsIdentifiedAndHealthy() = runBlocking {
        val config = SourceRegistry.identify(manifestUrl, null).getOrThrow()
        assertEquals("Sample Lossless", config.name)
        assertTrue(SourceRegistry.probeCandidate(config) is SourceHealth.Healthy)
        SourceRegistry.save(config)
        val addon = SourceRegistry.active().first { it.configId == config.id }
        assertEquals("Sample Lossless", (addon as AddonSource).manifestName())
        assertTrue(addon.health() is SourceHealth.Healthy)
    }

    @Test
    fun unreachableUrlFailsWithItsMessage() = runBlocking {
        // The error message must name the host, so the failure shows which address could not be
        // reached. The test expects nothing to answer on this loopback address.
        val e = SourceRegistry.identify("http://127.0.0.1:9/manifest.json", null).exceptionOrNull()!!
        assertTrue(e.message, e.message!!.contains("127.0.0.1"))
        val gone = SourceConfig("x", SourceKind.ADDON, "Gone", "http://127.0.0.1:9/manifest.json")
        // probeCandidate works on a config that was never saved, and the cast fails the test if
        // any other health state comes back.
        val health = SourceRegistry.probeCandidate(gone) as SourceHealth.Unreachable
        assertTrue(health.message, health.message.contains("127.0.0.1"))
    }

    @Test
    fun losslessRequestGetsTheFlacAndCappedGetsNone() = runBlocking {
        addSample()
        val stream = SourceResolver.forDownload(tideLine, StreamRequest.Lossless)!!
        assertEquals(true, stream.format.isLossless)
        // The first four bytes fetched must be "fLaC", FLAC's stream marker, so the URL serves
        // actual FLAC data and not only a format claim.
        assertEquals("fLaC", String(URL(stream.url).openStream().use { it.readNBytes(4) }))
        // Under a 128 cap, the resolver is expected to find no stream for this track from the
        // sample addon.
        assertNull(SourceResolver.forDownload(tideLine, StreamRequest.Capped(128)))
    }

    private class Fake(override val configId: String, val format: StreamFormat) : MusicSource {
        override val kind = SourceKind.ADDON
        override val displayName = configId
        override suspend fun search(query: String, limit: Int, waitForAll: Boolean) =
            listOf(Song("$configId-1", "Tide Line", "Marisol Vega", duration = "3:16"))
        override suspend fun stream(trackId: String, request: StreamRequest) = SourceStream("http://$configId/$trackId", format)
        override suspend fun health() = SourceHealth.Healthy(0)
    }

    @Test
    fun bestAcrossKeepsTheBestFormatAndSkipsRejected() = runBlocking {
        val mp3 = Fake("mp3", StreamFormat("mp3", 320, isLossless = false))
        val flac = Fake("flac", StreamFormat("flac", sampleRateHz = 44100, bitDepth = 16, isLossless = true))
        // `.first` takes the chosen source out of the pair that bestAcross returns.
        suspend fun best(accept: (MusicSource, SourceStream) -> Boolean) =
            bestAcross(listOf(mp3, flac), tideLine, StreamRequest.Best, true, true, true, accept)?.first
        // When every stream is accepted, the 16-bit 44.1 kHz FLAC wins over the 320 kbps MP3.
        // Rejecting lossless streams leaves the MP3.
        assertEquals(flac, best { _, _ -> true })
        assertEquals(mp3, best { _, s -> s.format.isLossless != true })
    }
}
