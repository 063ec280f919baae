/*
 * Drives MainViewModel's search against StandInServer, started before each test, and reads what
 * the view model publishes in its results, suggestions and typeahead state. Each test calls a
 * view-model action, then polls with waitUntil until results leave UiState.Loading before it reads
 * the Success rows, so the order is always act, wait, read. SearchHistory is initialised before
 * the view model is built, because the history test reads its recent list straight after
 * searching. The last test points the innertube endpoint property at a socket that never answers
 * to force a failure, then restores the property.
 */
package com.dorvavik.florobeat.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.model.BrowseType
import com.dorvavik.florobeat.data.model.SearchFilter
import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.data.settings.SearchHistory
import com.dorvavik.florobeat.standin.StandInServer
import com.dorvavik.florobeat.waitUntil
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelSearchTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: MainViewModel

    @Before
    fun start() {
        StandInServer.start()
        SearchHistory.init(app)
        vm = MainViewModel(app)
    }

    /**
     * Waits up to 10 (in waitUntil's unit) for the state to leave Loading, then casts it to
     * Success, so an Error here fails the test with a ClassCastException rather than an assertion.
     */
    private fun rows(): List<SearchResult> {
        waitUntil(10) { vm.results.value !is UiState.Loading }
        return (vm.results.value as UiState.Success).data
    }

    /**
     * A Track row gives its song's title and any other row is cast to Browse, so a result of a
     * third kind would throw.
     */
    private fun List<SearchResult>.titles() = map { (it as? SearchResult.Track)?.song?.title ?: (it as SearchResult.Browse).item.title }

    @Test
    fun searchFindsSongsAndAlbumsAndAFilterNarrowsThem() {
        vm.searchFor("marisol")
        val all = rows()
        // The unfiltered search mixes Track rows and Browse rows in one list, and the songs keep
        // the order checked here.
        assertEquals(listOf("Tide Line", "Salt Road", "Harbor Lights"), all.filterIsInstance<SearchResult.Track>().map { it.song.title })
        assertEquals(listOf("Low Tides", "Glasshouse"), all.filterIsInstance<SearchResult.Browse>().filter { it.item.type == BrowseType.ALBUM }.map { it.item.title })
        // After the filter change only the two album rows remain, in the same order they had in
        // the mixed list.
        vm.onFilterChange(SearchFilter.ALBUMS)
        assertEquals(listOf("Low Tides", "Glasshouse"), rows().titles())
    }

    @Test
    fun loadMoreAppendsTheNextPage() {
        // The filter is set before the query, so the first page already holds only songs, three of
        // them.
        vm.onFilterChange(SearchFilter.SONGS)
        vm.searchFor("marisol")
        assertEquals(3, rows().size)
        vm.loadMoreSearchResults()
        // rows() alone could return the old three-row Success at once, so the wait is on the count
        // growing past 3.
        waitUntil(10) { rows().size > 3 }
        // The next page is appended after the first three rows, giving five songs in order.
        assertEquals(listOf("Tide Line", "Salt Road", "Harbor Lights", "Undertow", "Glasshouse"), rows().titles())
    }

    @Test
    fun suggestionsLeadWithTheTypedTextOnceAndABlankQueryHasNoTypeahead() {
        vm.onQueryChange("Marisol Vega")
        waitUntil(10) { vm.typeaheadResults.value.isNotEmpty() }
        // The typed text leads exactly as typed, and the count below proves no case variant of it
        // comes back from the typeahead as well.
        assertEquals("Marisol Vega", vm.suggestions.value.first())
        assertEquals(1, vm.suggestions.value.count { it.equals("marisol vega", ignoreCase = true) })
        vm.onQueryChange("")
        // An empty query clears the typeahead, and the suggestions built from it are empty too.
        waitUntil(10) { vm.typeaheadResults.value.isEmpty() }
        assertTrue(vm.suggestions.value.isEmpty())
    }

    @Test
    fun recentSearchesRecordRemoveAndClear() {
        vm.searchFor("kite")
        vm.searchFor("lantern")
        // The newest search comes first.
        assertEquals(listOf("lantern", "kite"), SearchHistory.recent.value)
        vm.removeSearch("kite")
        assertEquals(listOf("lantern"), SearchHistory.recent.value)
        vm.clearSearchHistory()
        assertEquals(emptyList<String>(), SearchHistory.recent.value)
    }

    @Test
    fun aFailedSearchReplacesThePrefixRowsWithTheError() {
        vm.searchFor("kite")
        // The first search is left to finish so its rows are present when the longer query starts.
        rows()
        // Saved so that the finally block can put it back and later tests reach StandInServer
        // again.
        val endpoint = System.getProperty("florobeat.endpoint.innertube")
        // A server that takes the connection and never answers, so the search is still running
        // when the rows are checked; closing it drops the connection and the search fails.
        val silent = ServerSocket(0)
        // Port 0 gave the socket a free port, and the search now connects there.
        System.setProperty("florobeat.endpoint.innertube", "http://127.0.0.1:${silent.localPort}")
        try {
            vm.searchFor("kite theory")
            // The rows of "kite" that match show at once, until the search fails.
            assertTrue((vm.results.value as UiState.Success).data.isNotEmpty())
            silent.close()
            waitUntil(10) { vm.results.value is UiState.Error }
        } finally {
            // Closing again does nothing after the close in the try, and it still frees the socket
            // if an assertion failed before that.
            silent.close()
            System.setProperty("florobeat.endpoint.innertube", endpoint)
        }
        // A dropped connection is reported with the app's no-internet message.
        assertEquals(app.getString(R.string.no_internet_connection), (vm.results.value as UiState.Error).message)
    }
}
