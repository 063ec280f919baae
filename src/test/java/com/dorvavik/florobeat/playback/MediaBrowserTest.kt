/*
 * Connects a media3 MediaBrowser to the real PlaybackService that PlaybackHost installs and checks
 * the library tree it exposes. The tests cover five browsable root folders, quick picks and
 * recents matched against what YtMusicRepository returns from StandInServer, and message items in
 * account folders when signed out. They also cover paged search results, an unavailable item for
 * unknown ids, and playback of an id sent without metadata. connect clears the Innertube cookie so
 * each test starts signed out; release clears it again and releases the browser only if connect
 * got far enough to build it. await polls the browser's futures with waitUntil before calling get,
 * so get returns at once.
 */
package com.dorvavik.florobeat.playback

import android.app.Application
import android.content.ComponentName
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.waitUntil
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.standin.StandInServer
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A MediaBrowser, as Android Auto would use it, on the real PlaybackService and the stand-in's data. */
@RunWith(RobolectricTestRunner::class)
class MediaBrowserTest {
    private lateinit var app: Application
    private lateinit var browser: MediaBrowser

    @Before
    fun connect() {
        StandInServer.start()
        app = RuntimeEnvironment.getApplication()
        AppSettings.init(app)
        Innertube.setCookie(null)
        PlaybackHost.install(app)
        browser = await(MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync())
    }

    @After
    fun release() {
        // If building the browser failed in connect, the lateinit is unset and there is nothing to
        // release.
        if (::browser.isInitialized) browser.release()
        Innertube.setCookie(null)
        PlaybackHost.uninstall()
    }

    private fun <T> await(future: ListenableFuture<T>): T {
        waitUntil { future.isDone }
        return future.get()
    }

    /**
     * Asks for page 0 with up to 100 items. The `!!` fails the test when the result carries no
     * value.
     */
    private fun children(id: String, page: Int = 0, size: Int = 100): List<MediaItem> =
        await(browser.getChildren(id, page, size, null)).value!!

    private fun ids(items: List<MediaItem>) = items.map { it.mediaId }

    @Test
    fun rootHasFiveFolders() {
        assertEquals("root", await(browser.getLibraryRoot(null)).value!!.mediaId)
        val root = children("root")
        assertEquals(listOf("quick_picks", "recents", "playlists", "liked", "more"), ids(root))
        assertTrue(root.all { it.mediaMetadata.isBrowsable == true })
    }

    @Test
    fun quickPicksAndRecentsComeFromTheStandIn() {
        val home = runBlocking { YtMusicRepository.home().getOrThrow() }
        val picks = home.shelves.first { it.title == "Quick picks" }.items.map { it.videoId }
        // The folder must list the same video ids, in the same order, as the home "Quick picks"
        // shelf.
        assertEquals(picks, ids(children("quick_picks")))

        // Signed in, recents are the account's history.
        Innertube.setCookie(StandInServer.catalog.account.cookie)
        val history = runBlocking { YtMusicRepository.homeRecentlyPlayed().getOrThrow() }.items.map { it.videoId }
        assertEquals(history, ids(children("recents")))
    }

    @Test
    fun playlistsAndLikedAskToSignInWhenSignedOut() {
        // When signed out, each account folder holds a single message item instead of content.
        assertEquals(listOf("msg:login_required"), ids(children("playlists")))
        val liked = children("liked").single()
        assertEquals("msg:login_required", liked.mediaId)
        assertEquals("Sign in to see this", liked.mediaMetadata.title)
    }

    @Test
    fun searchGivesSongsThenBrowseItemsInPages() {
        val rows = runBlocking { YtMusicRepository.search("tide", com.dorvavik.florobeat.data.model.SearchFilter.ALL).getOrThrow() }
        val all = await(browser.getSearchResult("tide", 0, 100, null)).value!!
        // Songs are the leading run of playable items. Everything after them must be browsable
        // with a "browse:" id, and there must be as many as the Browse rows in the repository's
        // own search.
        val songs = all.takeWhile { it.mediaMetadata.isPlayable == true }
        assertTrue(songs.isNotEmpty() && songs.size < all.size)
        assertTrue(all.drop(songs.size).all { it.mediaMetadata.isBrowsable == true && it.mediaId.startsWith("browse:") })
        assertEquals(rows.count { it is SearchResult.Browse }, all.size - songs.size)
        // Page 1 with size 2 must return items 2 and 3 of the full list, so pages are offset by
        // page × size.
        assertEquals(ids(all).subList(2, 4), ids(await(browser.getSearchResult("tide", 1, 2, null)).value!!))
    }

    @Test
    fun unknownIdGivesTheUnavailableItem() {
        val item = await(browser.getItem("nothing-here")).value!!
        // The unknown id is carried in the item's id after "msg:unavailable|".
        assertEquals("msg:unavailable|nothing-here", item.mediaId)
        assertEquals("Not available", item.mediaMetadata.title)
    }

    @Test
    fun addedItemResolvesAndPlays() {
        val song = children("quick_picks").first()
        // A car sends the listed id alone; the service finds the song it listed.
        browser.setMediaItem(MediaItem.Builder().setMediaId(song.mediaId).build())
        browser.prepare()
        browser.play()
        waitUntil { browser.isPlaying && browser.currentPosition > 500 }
        assertEquals(song.mediaId, browser.currentMediaItem?.mediaId)
        assertEquals(song.mediaMetadata.title, browser.currentMediaItem?.mediaMetadata?.title)
    }
}
