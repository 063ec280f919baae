/*
 * Tests MainViewModel's Home and Explore loading against StandInServer, using the catalogue
 * account's cookie. Home is refreshed and paged with the view model's listener key. Each merged
 * feed is also saved through HomeFeedCache, and a new view model shows that cache at once. A
 * failed refresh leaves both the shown shelves and the cache as they were. Explore's mood list
 * comes from a suspending fetch, but a mood page loads on the main looper, so that test idles the
 * looper until the page leaves Loading.
 */
package com.dorvavik.florobeat.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorvavik.florobeat.data.HomeFeedCache
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home and Explore against the stand-in server, signed in with the catalogue's account. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelHomeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun start() {
        StandInServer.start()
        Innertube.setCookie(StandInServer.catalog.account.cookie)
        // Initialised before any MainViewModel is made, because a new view model reads the cache
        // as soon as it is built.
        HomeFeedCache.init(app)
    }

    /**
     * The cast throws unless home is Success.
     */
    private fun MainViewModel.shelves() = (home.value as UiState.Success).data

    @Test
    fun homeMergesInOrderWithoutRepeatsAndPagesOn() = runBlocking {
        val vm = MainViewModel(app)
        vm.refreshHome(vm.listenerKey())
        val titles = vm.shelves().map { it.title }
        // Recent first, then the core feed (the dynamic shelves search for seed artists the catalogue lacks), then
        // the supplements in a random order.
        assertEquals(listOf("Recently played", "Quick picks", "Albums for you", "Featured playlists"), titles.take(4))
        assertTrue(titles.drop(4).containsAll(listOf("New albums & singles")))
        // No two shelves share a title, ignoring case.
        assertEquals(titles.size, titles.map { it.lowercase() }.toSet().size)
        // The merged feed is what the next start shows.
        assertEquals(titles, HomeFeedCache.loadCached()!!.map { it.title })

        vm.appendHome(vm.homeContinuation!!, vm.listenerKey())
        // The continuation adds one shelf at the end and leaves no further continuation, so paging
        // has ended.
        assertEquals(titles + "Artists you might like", vm.shelves().map { it.title })
        assertNull(vm.homeContinuation)
    }

    @Test
    fun failedCoreLoadKeepsTheCachedFeed() = runBlocking {
        val cached = listOf(HomeShelf("Saved shelf", listOf(ShelfItem("Tide Line", "Marisol Vega", null, videoId = "mvTideLine1"))))
        HomeFeedCache.saveCache(cached)
        val vm = MainViewModel(app)
        // A new view model shows the cached shelves before any refresh runs.
        assertEquals(cached, vm.shelves())
        // The current endpoint is saved and restored in finally, so later tests are never left
        // pointed at the dead port.
        val endpoint = System.getProperty("florobeat.endpoint.innertube")
        // Nothing listens on port 1, so every source fails.
        System.setProperty("florobeat.endpoint.innertube", "http://127.0.0.1:1")
        try {
            vm.refreshHome(vm.listenerKey())
        } finally {
            System.setProperty("florobeat.endpoint.innertube", endpoint)
        }
        // After the failed refresh, the shelves and the cache still hold the saved shelf.
        assertEquals(cached, vm.shelves())
        assertEquals(cached, HomeFeedCache.loadCached())
    }

    @Test
    fun exploreListsMoodsAndOpensOne() {
        val vm = MainViewModel(app)
        runBlocking { vm.fetchExplore() }
        val moods = (vm.explore.value as UiState.Success).data.moods
        // The moods appear in the catalogue's order.
        assertEquals(StandInServer.catalog.moods.map { it.title }, moods.map { it.title })
        vm.openMoodGenre(moods.first { it.title == "Folk" })
        // The page loads on the main thread's scope; run it until it lands.
        val deadline = System.currentTimeMillis() + 10_000
        // Loops for at most 10 s. idle runs the queued main-looper tasks, and the sleep gives
        // background work time to post more.
        while (vm.moodGenre.value?.shelves is UiState.Loading && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val shelves = (vm.moodGenre.value!!.shelves as UiState.Success).data
        assertTrue(shelves.flatMap { it.items }.any { it.title == "Morning Light" })
    }
}
