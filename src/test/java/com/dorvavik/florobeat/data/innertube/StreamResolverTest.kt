/*
 * Checks StreamResolver's format choice from the player response. resolve picks a stream for
 * playback, forDownload picks one under a kbps ceiling and can require M4A, and resolveUncached
 * falls back to extraction when no format has a plain URL. It also checks the two error messages
 * for a format that is offered but cannot be reached and for a video with no audio at all.
 */
package com.dorvavik.florobeat.data.innertube

import com.dorvavik.florobeat.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stream resolution against the stand-in's player endpoint, media URLs and the extractor stand-in. */
@RunWith(RobolectricTestRunner::class)
class StreamResolverTest {
    @Before
    fun start() {
        StandInServer.start()
    }

    @Test
    fun ranksPlayerFormats() = runBlocking {
        // Playback takes the highest bitrate (Opus 160 kbps); downloads stay under their ceiling.
        assertTrue(StreamResolver.resolve("mvTideLine1").contains("itag=251"))
        // The mime can carry a codecs parameter after ';', so only the part before it is compared.
        val aac = StreamResolver.forDownload("mvTideLine1", 128, requireM4a = true)
        assertEquals(128 to "audio/mp4", aac.kbps to aac.mime.substringBefore(';'))
        // With a 100 kbps ceiling and no M4A requirement the answer is 64, not 128, so the pick
        // stays at or below the ceiling instead of rounding up.
        assertEquals(64, StreamResolver.forDownload("mvTideLine1", 100, requireM4a = false).kbps)
    }

    @Test
    fun extractsWhenNoFormatHasAPlainUrl() = runBlocking {
        // resolveUncached skips any cached result, so this always goes through resolution. The
        // &sig= in the URL shows the URL was built by extraction rather than taken as given.
        val stream = StreamResolver.resolveUncached("lcEvening04")
        assertTrue(stream.url.contains("itag=251") && stream.url.contains("&sig="))
        assertEquals(160, stream.kbps)
    }

    @Test
    fun offeredButUnreachableAsksToTryAgain() = runBlocking {
        // ktHighWr003 has formats listed whose URLs fail, giving a retry message. An unknown id
        // has none at all, giving a fixed message.
        val offered = runCatching { StreamResolver.forDownload("ktHighWr003", 128, requireM4a = true) }.exceptionOrNull()
        assertTrue(offered!!.message!!.contains("try again"))
        val missing = runCatching { StreamResolver.forDownload("noSuchVid00", 128, requireM4a = true) }.exceptionOrNull()
        assertEquals("No downloadable audio for this track", missing!!.message)
    }
}
