/*
 * Sends a now-playing notice and then a finished listen for one song to ListenBrainz on
 * StandInServer, and reads back what ScrobbleStandIn recorded. The listens list is cleared after
 * the server starts, so only this test's submissions count. The final size check shows that the
 * request refused for a bad token recorded nothing.
 */
package com.dorvavik.florobeat.data.scrobbling

import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.playback.submitListenBrainzFinished
import com.dorvavik.florobeat.playback.submitListenBrainzPlayingNow
import com.dorvavik.florobeat.standin.ScrobbleStandIn
import com.dorvavik.florobeat.standin.StandInServer
import com.dorvavik.florobeat.standin.str
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListenBrainzTest {
    private val song = Song("mvTideLine1", "Tide Line", "Marisol Vega & The Lantern Choir", albumName = "Low Tides")

    @Test
    fun playingNowThenAFinishedListen() = runBlocking {
        StandInServer.start()
        ScrobbleStandIn.listens.clear()
        // With primary-artist-only on, "Marisol Vega & The Lantern Choir" is expected to go out as
        // "Marisol Vega", as the artist_name check below requires.
        AppSettings.setListenBrainzPrimaryArtistOnly(true)
        val token = ScrobbleStandIn.LISTENBRAINZ_TOKEN
        submitListenBrainzPlayingNow(token, song, 0, 196_000)
        submitListenBrainzFinished(token, song, 1_700_000_000_000, 1_700_000_196_000, 196_000)
        assertEquals(listOf("playing_now", "single"), ScrobbleStandIn.listens.map { it.first })
        val finished = ScrobbleStandIn.listens[1].second
        // The start time of 1_700_000_000_000 ms is sent in seconds, 1700000000, and the start of
        // the listen is used, not its end.
        assertEquals("1700000000", finished.str("listened_at"))
        assertEquals("Marisol Vega", finished.str("track_metadata", "artist_name"))
        // A wrong token is refused with ListenBrainz's own message.
        val refused = ListenBrainzManager.submitPlayingNow("wrong", song, 0, null, false)
        assertEquals("Invalid authorization token.", refused.exceptionOrNull()?.message)
        assertEquals(2, ScrobbleStandIn.listens.size)
    }
}
