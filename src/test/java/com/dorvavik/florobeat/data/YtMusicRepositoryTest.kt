/*
 * Runs YtMusicRepository against StandInServer's InnerTube endpoints, with Innertube's cookie set
 * to the catalogue's account before each test so calls that need sign-in succeed. The tests cover
 * home feed paging and its extra shelves, filtered search with continuations, suggestions,
 * browsing albums, playlists and artists, and a full playlist create, edit and delete cycle. Each
 * call returns a Result, and getOrThrow turns a failure into the test's own exception. The
 * expected ids, titles and counts come from the server's catalogue, so changing that catalogue
 * means changing these assertions.
 */
package com.dorvavik.florobeat.data

import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.model.BrowseType
import com.dorvavik.florobeat.data.model.LibraryState
import com.dorvavik.florobeat.data.model.PlaylistPrivacy
import com.dorvavik.florobeat.data.model.SearchFilter
import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository against the stand-in InnerTube server, signed in with the catalogue's account. */
@RunWith(RobolectricTestRunner::class)
class YtMusicRepositoryTest {
    private val repo = YtMusicRepository

    @Before
    fun signIn() {
        // StandInServer.start runs before every test because each test talks to it over HTTP.
        StandInServer.start()
        // Signed-in calls such as the playlist edits below depend on this cookie. The last test
        // clears it for a moment and then puts it back.
        Innertube.setCookie(StandInServer.catalog.account.cookie)
    }

    @Test
    fun homePagesOnAndTakesSupplements() = runBlocking {
        // Home refreshes start by renewing the visitor data.
        Innertube.ensureVisitorData(true)
        val feed = repo.home().getOrThrow()
        assertEquals(listOf("Quick picks", "Albums for you", "Featured playlists"), feed.shelves.map { it.title })
        // Quick picks lead with the most played song, as a playable item.
        assertEquals("ktSignal001", feed.shelves[0].items[0].videoId)
        assertEquals("MPREb_standinLowTides01", feed.shelves[1].items[0].browseId)
        val next = repo.homeMore(feed.continuation!!).getOrThrow()
        assertEquals(listOf("Artists you might like"), next.shelves.map { it.title })
        // The second page has one shelf and a null continuation, so paging ends after two pages.
        assertNull(next.continuation)
        // Each id in HOME_SUPPLEMENT_BROWSE_IDS is fetched on its own, and the shelves from all of
        // them are flattened into one list.
        val supplements = repo.HOME_SUPPLEMENT_BROWSE_IDS.flatMap { repo.homeSupplement(it).getOrThrow() }
        assertTrue(supplements.any { it.title == "New albums & singles" && it.items.first().title == "Glasshouse" })
        assertEquals("Recently played", repo.homeRecentlyPlayed().getOrThrow().title)
    }

    @Test
    fun searchFiltersAndPages() = runBlocking {
        // searchPage returns rows plus a continuation. Here the first page holds 3 songs and
        // searchMore returns the rest: 5 distinct videoIds in all, with order not checked.
        val first = repo.searchPage("marisol", SearchFilter.SONGS).getOrThrow()
        val second = repo.searchMore(first.continuation!!).getOrThrow()
        // The cast to Track throws if the SONGS filter lets any other kind of row through.
        val songs = (first.rows + second.rows).map { (it as SearchResult.Track).song }
        assertEquals(3, first.rows.size)
        assertNull(second.continuation)
        assertEquals(setOf("mvTideLine1", "mvSaltRoad2", "mvHarbor003", "mvUndertow4", "mvGlass0005"), songs.map { it.videoId }.toSet())
        assertTrue(songs.all { it.artist == "Marisol Vega" && it.artistId == "UCstandinMarisolVega0001" })
        // search returns a flat list without a continuation. With the ALBUMS filter each row is a
        // Browse of type ALBUM.
        val albums = repo.search("marisol", SearchFilter.ALBUMS).getOrThrow().map { (it as SearchResult.Browse).item }
        assertEquals(listOf("Low Tides", "Glasshouse"), albums.map { it.title })
        assertTrue(albums.all { it.type == BrowseType.ALBUM })
        // Unfiltered: the top card is the song, then the shelves, the album among them.
        val all = repo.search("signal", SearchFilter.ALL).getOrThrow()
        assertEquals("ktSignal001", (all.first() as SearchResult.TopTrack).song.videoId)
        assertTrue(all.any { it is SearchResult.Browse && it.item.browseId == "MPREb_standinSignalFire" })
    }

    @Test
    fun suggestionsAndTypeahead() = runBlocking {
        assertTrue("paper boats" in repo.searchSuggestions("pa").getOrThrow())
        // Typeahead rows can mix artists, as Browse rows, with songs, as Track rows.
        val rows = repo.searchTypeahead("lantern").getOrThrow().rows
        assertTrue(rows.any { it is SearchResult.Browse && it.item.type == BrowseType.ARTIST && it.item.title == "The Lantern Choir" })
        assertTrue(rows.any { it is SearchResult.Track && it.song.title == "Lanterns" })
    }

    @Test
    fun browsesAlbumPlaylistAndArtist() = runBlocking {
        val album = repo.browseSongs("MPREb_standinLowTides01").getOrThrow()
        assertEquals(listOf("Tide Line", "Salt Road", "Harbor Lights", "Undertow"), album.songs.map { it.title })
        assertEquals("Album • 2021 • 4 songs", album.header!!.subtitle)
        // An album has no owned value (null), unlike a playlist. Its library state pairs the
        // album's OLAK playlist id with true.
        assertNull(album.owned)
        assertEquals(LibraryState("OLAK5uy_standinLowTides01", true), album.library)

        // Playlist browse ids take the VL prefix. This one pages as 5 songs, then 2 more through
        // moreSongs.
        val playlist = repo.browseSongs("VLPLstandinMorningLight01").getOrThrow()
        val rest = repo.moreSongs(playlist.continuation!!).getOrThrow()
        assertEquals(5 to 2, playlist.songs.size to rest.songs.size)
        assertEquals("mvGlass0005", rest.songs.last().videoId)
        // owned is false for a playlist that the signed-in account did not create. It becomes true
        // in the edit test below.
        assertEquals(false, playlist.owned)

        val artist = repo.artistPage("UCstandinKiteTheory00001").getOrThrow()
        assertEquals("Kite Theory", artist.name)
        assertEquals(false, artist.subscription!!.subscribed)
        assertEquals(listOf("ktSignal001", "ktStatic002", "ktHighWr003"), artist.songs.map { it.videoId })
        // The explicit flags follow the song order, so only the second song is marked explicit.
        assertEquals(listOf(false, true, false), artist.songs.map { it.isExplicit })
        assertTrue(artist.sections.any { it.title == "Singles & EPs" && it.items.single().title == "Signal Fires" })
    }

    @Test
    fun playlistEditRoundTrip() = runBlocking {
        // createPlaylist returns the new playlist's id and can seed it with videoIds.
        val id = repo.createPlaylist("Test mix", PlaylistPrivacy.PRIVATE, videoIds = listOf("mvTideLine1")).getOrThrow()
        // addToPlaylist returns a map from videoId to the setVideoId the playlist gave that entry.
        // The page's setVideoId must match it.
        val setIds = repo.addToPlaylist(id, listOf("ktStatic002")).getOrThrow()
        val page = repo.browseSongs("VL$id").getOrThrow()
        assertEquals(listOf("mvTideLine1", "ktStatic002"), page.songs.map { it.videoId })
        assertEquals(true, page.owned)
        assertEquals(setIds["ktStatic002"], page.songs[1].setVideoId)

        repo.removeFromPlaylist(id, listOf(setIds.getValue("ktStatic002") to "ktStatic002")).getOrThrow()
        repo.renamePlaylist(id, "Renamed mix").getOrThrow()
        val edited = repo.browseSongs("VL$id").getOrThrow()
        assertEquals(listOf("mvTideLine1"), edited.songs.map { it.videoId })
        assertEquals("Renamed mix", edited.header!!.title)

        // Signed out, the service refuses edits.
        Innertube.setCookie(null)
        assertTrue(repo.addToPlaylist(id, listOf("ktStatic002")).isFailure)
        // The cookie is restored before deletion because deleting also needs a signed-in account.
        Innertube.setCookie(StandInServer.catalog.account.cookie)

        repo.deletePlaylist(id).getOrThrow()
        // After deletion, browsing the playlist returns a failure rather than an empty page.
        assertNotNull(repo.browseSongs("VL$id").exceptionOrNull())
    }
}
