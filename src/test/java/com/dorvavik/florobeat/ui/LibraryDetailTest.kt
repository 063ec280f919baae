/*
 * Exercises MainViewModel's detail pages and library edits against StandInServer. Tests are signed
 * in with the catalogue account's cookie unless a test clears it. Pages are opened the way a tap
 * opens them: a blank DetailPage is pushed onto the detail stack, openDetailPage fills it in, and
 * results are read from the last stack entry. One shared routine runs create, rename, add, remove
 * and delete against either the account or the device store, reading back through a passed-in
 * function. DeviceAudio serves one fixed audio row as the media provider once storage permission
 * is granted.
 */
package com.dorvavik.florobeat.ui

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Audio.Media
import androidx.test.core.app.ApplicationProvider
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.LikedSongsStore
import com.dorvavik.florobeat.data.LocalMediaRepository
import com.dorvavik.florobeat.data.LocalPlaylistStore
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.model.BrowseType
import com.dorvavik.florobeat.data.model.DetailPage
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.data.model.UserPlaylist
import com.dorvavik.florobeat.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Detail pages, playlist edits, toggles and the device's parts against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LibraryDetailTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tide = Song("mvTideLine1", "Tide Line", "Marisol Vega")
    private val paper = Song("lcPaperBt01", "Paper Boats", "The Lantern Choir")

    @Before
    fun signIn() {
        StandInServer.start()
        // With the account cookie set, requests go out as that account until a test sets the
        // cookie to null.
        Innertube.setCookie(StandInServer.catalog.account.cookie)
    }

    /** Opens a page as a tap does, and waits for it to load. */
    private suspend fun MainViewModel.open(id: String, type: BrowseType = BrowseType.PLAYLIST): DetailPage {
        // A blank page is pushed first for openDetailPage to fill in. The function returns the top
        // entry once the load finishes.
        _detailStack.value += DetailPage(id, type, "", "", null)
        openDetailPage(id, type, null, "", "")
        return detailStack.value.last()
    }

    /**
     * The cast throws unless songs is Success, so a failed load fails the test right here.
     */
    private fun DetailPage.ids() = (songs as UiState.Success).data.map { it.videoId }

    @Test
    fun albumPlaylistAndArtistShowSongsAndSections() = runBlocking {
        val vm = MainViewModel(app)
        val album = vm.open("MPREb_standinLowTides01", BrowseType.ALBUM)
        assertEquals(listOf("mvTideLine1", "mvSaltRoad2", "mvHarbor003", "mvUndertow4"), album.ids())
        assertEquals("Low Tides", album.title)
        // Seven songs come in pages of five: the rest are filled in.
        assertEquals(StandInServer.catalog.playlists.first { it.id == "PLstandinMorningLight01" }.songs, vm.open("VLPLstandinMorningLight01").ids())
        val artist = vm.open("UCstandinMarisolVega0001", BrowseType.ARTIST)
        assertEquals("Marisol Vega", artist.title)
        assertTrue(artist.ids().isNotEmpty())
        assertTrue(artist.sections.flatMap { it.items }.any { it.title == "Glasshouse" })
        // Closing pops the artist page, leaving the playlist on top.
        vm.closeDetail()
        assertEquals("VLPLstandinMorningLight01", vm.detailStack.value.last().browseId)
    }

    /** Make with a song, rename, add, remove, delete; [stored] reads the playlist where it is kept. */
    private suspend fun MainViewModel.playlistLifecycle(created: () -> UserPlaylist, stored: suspend (UserPlaylist) -> Pair<String, List<String>>?) {
        createPlaylist("Mix", tide)
        val pl = created()
        // The new playlist opens holding its one song, tide.
        assertEquals(listOf(tide.videoId), open(pl.browseId).ids())
        renamePlaylist(pl, "Evening mix")
        addToPlaylist(pl, paper)
        assertEquals(listOf(tide.videoId, paper.videoId), detailStack.value.last().ids())
        // Removes the first song, tide, from the page on top of the stack.
        removeFromPlaylist(detailStack.value.last(), (detailStack.value.last().songs as UiState.Success).data.first())
        assertEquals("Evening mix", detailStack.value.last().title)
        assertEquals(listOf(paper.videoId), detailStack.value.last().ids())
        // Reads the stored copy rather than the page, so the rename and edits are checked where
        // they are kept.
        assertEquals("Evening mix" to listOf(paper.videoId), stored(pl))
        deletePlaylist(pl)
        // The playlist page was the only entry, so deleting the playlist clears the stack.
        assertTrue(detailStack.value.isEmpty())
        assertNull(stored(pl))
    }

    @Test
    fun playlistLifecycleOnTheAccount() = runBlocking {
        val vm = MainViewModel(app)
        // Marks the view model signed in, to match the cookie set in signIn.
        vm._signedIn.value = true
        vm.playlistLifecycle({ vm.playlists.value.first() }) { pl ->
            YtMusicRepository.browseSongs(pl.browseId).getOrNull()?.let { it.header!!.title to it.songs.map { s -> s.videoId } }
        }
    }

    @Test
    fun playlistLifecycleOnTheDevice() = runBlocking {
        // Without a cookie, the playlist is kept in LocalPlaylistStore instead of on the account.
        Innertube.setCookie(null)
        val vm = MainViewModel(app)
        vm.playlistLifecycle({ LocalPlaylistStore.toUserPlaylists().first() }) { pl ->
            LocalPlaylistStore.getPlaylist(pl.playlistId)?.let { it.title to it.songs.map { s -> s.videoId } }
        }
    }

    @Test
    fun saveAndSubscribeRollBackWhenRefused() = runBlocking {
        val vm = MainViewModel(app)
        val album = vm.open("MPREb_standinLowTides01", BrowseType.ALBUM)
        val artist = vm.open("UCstandinMarisolVega0001", BrowseType.ARTIST)
        // Both start out as true on the server, which gives a baseline for the rollback.
        assertEquals(true, album.library?.saved)
        assertEquals(true, artist.subscription?.subscribed)
        // Signed out, the stand-in refuses both edits.
        Innertube.setCookie(null)
        vm.toggleSaved(album)
        vm.toggleSubscribed(artist)
        // The album page is first on the stack and the artist page last; both still read true
        // after the refused toggles.
        assertEquals(true, vm.detailStack.value.first().library?.saved)
        assertEquals(true, vm.detailStack.value.last().subscription?.subscribed)
    }

    @Test
    fun signedOutLikedMusicComesFromTheDevice() = runBlocking {
        Innertube.setCookie(null)
        LikedSongsStore.add(paper)
        try {
            assertTrue(paper.videoId in MainViewModel(app).open("local:liked").ids())
        } finally {
            // The store outlives the test; later ones start from an empty list.
            LikedSongsStore.remove(paper.videoId)
        }
    }

    @Test
    fun localMusicListsDeviceAudioOnceAllowed() = runBlocking {
        val vm = MainViewModel(app)
        // Without the permission, the page shows an error carrying the storage_required_read text.
        assertEquals(UiState.Error(app.getString(R.string.storage_required_read)), vm.open("local:all").songs)
        shadowOf(app).grantPermissions(LocalMediaRepository.storagePermission)
        Robolectric.setupContentProvider(DeviceAudio::class.java, "media")
        vm.reloadLocalDetail("local:all")
        val song = (vm.detailStack.value.last().songs as UiState.Success).data.single()
        // The 61_000 ms duration is shown as 1:01.
        assertEquals(listOf("Field Notes", "Me", "Tapes", "1:01"), listOf(song.title, song.artist, song.albumName, song.duration))
        // The uri ends with the row's _ID, 7.
        assertEquals("content://media/external/audio/media/7", song.localUri)
    }

    /** The device's MediaStore: one music file. */
    class DeviceAudio : ContentProvider() {
        /**
         * A single row keyed by column name; any column not listed reads as 0L.
         */
        private val row = mapOf(Media._ID to 7L, Media.TITLE to "Field Notes", Media.ARTIST to "Me", Media.ALBUM to "Tapes", Media.ALBUM_ID to 3L, Media.DURATION to 61_000L)
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { addRow(projection!!.map { row[it] ?: 0L }) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
