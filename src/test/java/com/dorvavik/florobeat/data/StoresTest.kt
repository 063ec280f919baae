/*
 * Checks that LikedSongsStore, LikeState and LocalPlaylistStore write what they hold to files
 * under the app's filesDir and read it back on init. Each test mimics a process restart by
 * emptying the store's private MutableStateFlow through reflection and calling init again, so only
 * the file can refill memory. The stores are singleton objects shared by every test in the
 * process, so a test empties memory before its first init wherever leftovers from another test
 * would change the result. The last test feeds broken JSON and checks that init starts empty and
 * that the next save keeps the unreadable text under another name.
 */
package com.dorvavik.florobeat.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dorvavik.florobeat.data.model.LikeStatus
import com.dorvavik.florobeat.data.model.Song
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {

    /**
     * Robolectric's application context, whose filesDir is where the stores keep their files.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Every field is filled here so the restart round trip shows that each field is written and
     * read back, not just the id and title.
     */
    private val one = Song("v1", "One", "Artist A", "https://lh3.googleusercontent.com/x=w120-h120", "3:01", "Album A", "MPRE1", "UC1")
    private val two = Song("v2", "Two", "Artist B", localUri = "content://media/2")

    /** A process restart: the store's memory is gone, only its file is left for the next init. */
    private fun restart(store: Any, flow: String) {
        // The field is looked up by the name passed in, so renaming a store's backing flow makes
        // this throw NoSuchFieldException and fails the test. isAccessible is needed because the
        // flow is private.
        val field = store.javaClass.getDeclaredField(flow).apply { isAccessible = true }
        // The cast to a list of Any is unchecked, but assigning an empty list is valid whatever
        // the element type is.
        @Suppress("UNCHECKED_CAST")
        (field.get(store) as MutableStateFlow<List<Any>>).value = emptyList()
    }

    @Test
    fun likedSongsSurviveRestart() {
        // A fresh process: the liked songs an earlier test synced from the account are not in memory.
        restart(LikedSongsStore, "_likedSongs")
        LikedSongsStore.init(context)
        // Adding one, two and then one again, and then removing v2, leaves listOf(one) after the
        // restart. This shows that a repeated add keeps a single entry and that remove goes by
        // videoId.
        LikedSongsStore.add(one)
        LikedSongsStore.add(two)
        LikedSongsStore.add(one)
        LikedSongsStore.remove("v2")

        restart(LikedSongsStore, "_likedSongs")
        LikedSongsStore.init(context)

        assertEquals(listOf(one), LikedSongsStore.getSongs())
        assertFalse(LikedSongsStore.contains("v2"))
    }

    @Test
    fun likesSurviveRestartAndIndifferentForgets() {
        LikeState.init(context)
        LikeState.set("v1", LikeStatus.LIKE, "Artist A")
        LikeState.set("v2", LikeStatus.DISLIKE)
        LikeState.set("v3", LikeStatus.LIKE)
        // Setting v3 to INDIFFERENT after LIKE leaves v3 out of the restored map, so INDIFFERENT
        // drops the entry instead of storing a third value.
        LikeState.set("v3", LikeStatus.INDIFFERENT)

        LikeState.javaClass.getDeclaredField("_overrides").apply { isAccessible = true }
            .let { @Suppress("UNCHECKED_CAST") (it.get(LikeState) as MutableStateFlow<Map<String, LikeStatus>>).value = emptyMap() }
        LikeState.init(context)

        assertEquals(mapOf("v1" to LikeStatus.LIKE, "v2" to LikeStatus.DISLIKE), LikeState.overrides.value)
        // The artist passed to set is kept with the like and survives the restart.
        assertEquals("Artist A", LikeState.artistOf("v1"))
    }

    @Test
    fun localPlaylistsSurviveRestart() {
        LocalPlaylistStore.init(context)
        // One playlist is created with a first song and one is created empty. After adding two,
        // removing v1, renaming and deleting the other, exactly one playlist holding [two] should
        // remain.
        val kept = LocalPlaylistStore.createPlaylist("Mix", one)
        val dropped = LocalPlaylistStore.createPlaylist("Other")
        LocalPlaylistStore.addSong(kept.id, two)
        LocalPlaylistStore.removeSong(kept.id, "v1")
        LocalPlaylistStore.renamePlaylist(kept.id, "Renamed")
        LocalPlaylistStore.deletePlaylist(dropped.id)

        restart(LocalPlaylistStore, "_playlists")
        LocalPlaylistStore.init(context)

        val restored = LocalPlaylistStore.playlists.value.single()
        assertEquals(kept.id, restored.id)
        assertEquals("Renamed", restored.title)
        // The stored entries have their own type, so they are turned back into Song with toSong
        // before they are compared.
        assertEquals(listOf(two), restored.songs.map { it.toSong() })
        val user = LocalPlaylistStore.toUserPlaylists().single()
        // toUserPlaylists builds the browseId from a local prefix and the playlist id, reuses the
        // id as playlistId, and counts the songs into the subtitle, which reads "1 song" here.
        assertEquals("local:user_playlist:${kept.id}", user.browseId)
        assertEquals(kept.id, user.playlistId)
        assertEquals("1 song", user.subtitle)
    }

    @Test
    fun corruptFilesStartEmpty() {
        // Cut-off JSON for the liked songs and plain text for the playlists, so both a
        // half-written file and a non-JSON file are covered.
        File(context.filesDir, "melotify_liked_songs.json").writeText("[{\"videoId\":")
        File(context.filesDir, "melotify_local_playlists.json").writeText("not json")
        restart(LikedSongsStore, "_likedSongs")
        restart(LocalPlaylistStore, "_playlists")

        LikedSongsStore.init(context)
        LocalPlaylistStore.init(context)

        assertTrue(LikedSongsStore.getSongs().isEmpty())
        assertTrue(LocalPlaylistStore.playlists.value.isEmpty())
        // A save after that keeps what the unreadable file held.
        LocalPlaylistStore.deletePlaylist(LocalPlaylistStore.createPlaylist("New").id)
        assertEquals("not json", File(context.filesDir, "melotify_local_playlists.json.unreadable").readText())
    }
}
