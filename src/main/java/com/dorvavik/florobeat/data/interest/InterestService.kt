/*
 * Keeps a running ranking of artists the user seems to like and turns it into search queries and
 * shelves for a personalized home screen. Play, rating and search notifications add points to an
 * in-memory boost map and then launch an asynchronous refresh. The refresh merges those boosts
 * with stored likes, downloads, listening stats and search history, and publishes the ranked
 * artists and a derived mix through StateFlows. The suspend getters compute the same data on
 * demand, while rankByAffinity and getInterestQueryForMood only read whatever list was published
 * last. init keeps the application context and starts the first refresh.
 */
package com.dorvavik.florobeat.data.interest

import android.content.Context
import com.dorvavik.florobeat.data.HomeFeedCache
import com.dorvavik.florobeat.data.LikeState
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.LikeStatus
import com.dorvavik.florobeat.data.model.SearchFilter
import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.SearchHistory
import com.dorvavik.florobeat.data.stats.ListeningStats
import com.dorvavik.florobeat.data.stats.ReplayPeriod
import com.dorvavik.florobeat.download.Downloads
import com.dorvavik.florobeat.playback.QueueBuilder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object InterestService {

    private var appContext: Context? = null

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Points gathered during this process, keyed by the cleaned artist name with its case kept. A
     * concurrent map because notify calls and the IO refresh can touch it at the same time.
     */
    private val liveArtistBoosts = ConcurrentHashMap<String, Int>()

    private val _topArtistsFlow = MutableStateFlow<List<String>>(emptyList())
    val topArtistsFlow: StateFlow<List<String>> = _topArtistsFlow.asStateFlow()

    private val _homeMixFlow = MutableStateFlow<DynamicHomeMix?>(null)
    val homeMixFlow: StateFlow<DynamicHomeMix?> = _homeMixFlow.asStateFlow()

    /**
     * Fallback artists, appended after a short ranking and used whole when the ranking is empty.
     */
    val SEED_ARTISTS = listOf(
        "The Weeknd", "Dua Lipa", "Post Malone", "Billie Eilish", "Michael Jackson",
        "Atif Aslam", "Arijit Singh", "Ed Sheeran", "Taylor Swift", "Kendrick Lamar", "Anuv Jain", "Coldplay"
    )

    data class DynamicHomeMix(
        val topArtist: String,
        val rotationArtist: String,
        val chillArtist: String,
        val featuredQuery: String,
        val rotationQuery: String,
        val chillMixQuery: String,
        val flowMixQuery: String,
        val discoveryQuery: String,
        val seedSong: Song?,
        val pill1Title: String,
        val pill1Query: String,
        val pill2Title: String,
        val pill2Query: String,
        val pill3Title: String,
        val pill3Query: String
    )

    fun init(context: Context) {
        appContext = context.applicationContext
        refreshInterests()
    }

    /**
     * Keeps only the text before the first separator, so "Dua Lipa feat. X" gives "Dua Lipa" and
     * "A & B" gives "A". A result of one character or less counts as no artist.
     */
    fun cleanArtist(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val firstPart = raw.split(",", "&", ";", "•", "/", "feat.", "ft.")[0].trim()
        if (firstPart.length <= 1) return null
        return firstPart
    }

    fun notifyTrackPlayed(song: Song) {
        val artist = cleanArtist(song.artist) ?: return
        // A play is worth 4 points, against 15 for a like and 2 for a search.
        liveArtistBoosts[artist] = (liveArtistBoosts[artist] ?: 0) + 4
        refreshInterests()
    }

    fun notifyRatingChanged(artist: String?, isLiked: Boolean) {
        val cleanedArtist = cleanArtist(artist) ?: return
        // A dislike subtracts 15, so an artist's total can drop to zero or below and be left out
        // of the ranking at the filter step.
        val boost = if (isLiked) 15 else -15
        liveArtistBoosts[cleanedArtist] = (liveArtistBoosts[cleanedArtist] ?: 0) + boost
        refreshInterests()
    }

    fun notifySearch(query: String) {
        // The whole query is treated as an artist name, cut at the first separator.
        val artist = cleanArtist(query) ?: return
        liveArtistBoosts[artist] = (liveArtistBoosts[artist] ?: 0) + 2
        refreshInterests()
    }

    fun refreshInterests() {
        // Each call starts its own coroutine, so overlapping refreshes can finish in any order and
        // the last one to finish sets the flows. SupervisorJob keeps a failed refresh from
        // cancelling later ones.
        serviceScope.launch {
            val artists = computeTopArtists()
            _topArtistsFlow.value = artists
            val seedSong = computeSeedSong()
            val mix = computeMixForArtists(artists, seedSong)
            _homeMixFlow.value = mix
        }
    }

    private suspend fun computeTopArtists(): List<String> = withContext(Dispatchers.IO) {
        val scores = mutableMapOf<String, Int>()

        // Names made only of punctuation or symbols are not counted
        fun record(rawName: String?, points: Int) {
            val cleaned = cleanArtist(rawName) ?: return
            // The normalized key only rejects names with no letters or digits; points go under the
            // cleaned name, so "Coldplay" and "coldplay" are scored apart.
            val key = cleaned.lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}\\s]"), "").trim()
            if (key.isNotEmpty()) scores[cleaned] = (scores[cleaned] ?: 0) + points
        }

        for ((artist, count) in liveArtistBoosts) {
            record(artist, count)
        }

        // Each source sits in its own runCatching, so one that throws only loses its own points.
        runCatching {
            LikeState.overrides.value.forEach { (videoId, status) ->
                if (status == LikeStatus.LIKE) {
                    val art = LikeState.artistOf(videoId)
                    if (!art.isNullOrBlank()) record(art, 15)
                }
            }
        }

        runCatching {
            Downloads.savedMetadata.value.values.forEach { meta ->
                record(meta.artist, 10)
            }
        }

        runCatching {
            val summary = ListeningStats.summary(ReplayPeriod.ALL_TIME)
            // Rank points fall by one per place: index 0 gets 15, index 11 gets 4, and indexes 12
            // to 14 all get the floor of 3.
            summary.artists.take(15).forEachIndexed { index, entry ->
                record(entry.title, maxOf(15 - index, 3))
            }
            summary.songs.take(20).forEach { song ->
                record(song.song.artist, 3)
            }
        }

        runCatching {
            SearchHistory.recent.value.forEach { query ->
                record(query, 2)
            }
        }

        // Example: Coldplay at 19 and Adele at 15 rank as [Coldplay, Adele], while an artist at
        // -11 is dropped.
        val topList = scores.entries.filter { it.value > 0 }.sortedByDescending { it.value }.map { it.key }

        // With fewer than three ranked artists, the list is padded with artists from the cached
        // home feed and then the seed list. distinct keeps the first occurrence, so real rankings
        // stay in front.
        if (topList.size >= 3) return@withContext topList

        val cachedArtists = mutableListOf<String>()
        runCatching {
            HomeFeedCache.loadCached()?.forEach { shelf ->
                shelf.items.forEach { item ->
                    cleanArtist(item.subtitle)?.let { cachedArtists.add(it) }
                }
            }
        }
        (topList + cachedArtists.distinct() + SEED_ARTISTS).distinct()
    }

    private suspend fun computeSeedSong(): Song? = withContext(Dispatchers.IO) {
        runCatching {
            val summary = ListeningStats.summary(ReplayPeriod.ALL_TIME)
            if (summary.songs.isNotEmpty()) {
                val pool = summary.songs.take(5)
                // Picks at random from the five most-played songs of all time, or fewer if there
                // are fewer.
                val randomIdx = (0 until pool.size).random()
                pool[randomIdx].song
            } else null
        }.getOrNull()
    }

    private fun computeMixForArtists(artists: List<String>, seedSong: Song?): DynamicHomeMix {
        val pool = if (artists.isNotEmpty()) artists else SEED_ARTISTS
        // Shuffling the best eight gives three random picks from them on each call, so the same
        // ranking can give different mixes.
        val poolTop = pool.take(8).shuffled()

        // The fixed words are used only when the pool is shorter than the slot being filled.
        val top = poolTop.getOrNull(0) ?: pool.firstOrNull() ?: "Featured"
        val rotation = poolTop.getOrNull(1) ?: pool.getOrNull(1) ?: "Trending"
        val chill = poolTop.getOrNull(2) ?: pool.getOrNull(2) ?: "Chill"

        return DynamicHomeMix(
            topArtist = top,
            rotationArtist = rotation,
            chillArtist = chill,
            featuredQuery = "$top best songs",
            rotationQuery = "$rotation popular hits",
            chillMixQuery = "$chill chill acoustic lofi",
            flowMixQuery = "$top melodic songs",
            discoveryQuery = "$rotation similar songs",
            seedSong = seedSong,
            pill1Title = "$top Mix",
            pill1Query = "$top songs",
            pill2Title = "$rotation Hits",
            pill2Query = "$rotation top tracks",
            pill3Title = "Chill Flow",
            pill3Query = "$chill chill acoustic"
        )
    }

    /**
     * Also publishes the result, which rankByAffinity then reads.
     */
    suspend fun getTopArtists(): List<String> = withContext(Dispatchers.IO) {
        val artists = computeTopArtists()
        _topArtistsFlow.value = artists
        artists
    }

    suspend fun getSeedSong(): Song? = computeSeedSong()

    suspend fun getDynamicHomeMix(): DynamicHomeMix {
        val cached = _homeMixFlow.value
        // A mix that was already published is returned as is; a newer one only comes from
        // refreshInterests.
        if (cached != null) return cached
        val artists = getTopArtists()
        val seedSong = getSeedSong()
        val mix = computeMixForArtists(artists, seedSong)
        _homeMixFlow.value = mix
        return mix
    }

    /** Builds up to [count] shelves by searching songs of shuffled top artists (or seed artists) */
    suspend fun getDynamicHomeShelves(count: Int = 3): List<HomeShelf> = withContext(Dispatchers.IO) {
        val liveTop = getTopArtists()
        val pool = if (liveTop.isNotEmpty()) liveTop else SEED_ARTISTS
        val poolShuffled = pool.shuffled()
        // The shuffled order is published, so after this call the first entries of topArtistsFlow
        // are random and no longer the highest scored.
        _topArtistsFlow.value = poolShuffled

        val shelves = mutableListOf<HomeShelf>()
        val targetArtists = poolShuffled.take(count)

        val titleTemplates = listOf(
            "Mixed For You: %s" to "%s hits",
            "Vibe & Flow: %s" to "%s radio mix",
            "Spotlight: %s" to "%s essential songs",
            "Late Night: %s" to "%s chill acoustic live"
        ).shuffled()

        targetArtists.forEachIndexed { index, artist ->
            val template = titleTemplates[index % titleTemplates.size]
            val title = String.format(Locale.ROOT, template.first, artist)
            val query = String.format(Locale.ROOT, template.second, artist)

            // If the search fails or finds no tracks, no shelf is added, so fewer than count
            // shelves can come back.
            val searchRes = YtMusicRepository.search(query, SearchFilter.SONGS).getOrNull()
            val songs = searchRes?.filterIsInstance<SearchResult.Track>()?.map { st -> st.song } ?: emptyList()

            if (songs.isNotEmpty()) {
                val items = songs.take(12).map { song ->
                    ShelfItem(
                        title = song.title,
                        subtitle = song.artist,
                        thumbnailUrl = song.thumbnailUrl,
                        videoId = song.videoId,
                        playlistId = null
                    )
                }
                shelves.add(HomeShelf(title, items, "Personalized Dynamic Mix"))
            }
        }
        shelves
    }

    suspend fun getDynamicHomeShelf(): HomeShelf? {
        val shelves = getDynamicHomeShelves(1)
        return shelves.firstOrNull()
    }

    fun rankByAffinity(candidates: List<Song>): List<Song> {
        val top = _topArtistsFlow.value
        // Lists of two songs or fewer, or an empty artist list, come back unchanged.
        if (top.isEmpty() || candidates.size <= 2) return candidates

        // The first three published artists add 20 to a song's score and the first ten add 10,
        // matched against the song's artist set in lower case.
        val topVeryLoved = top.take(3).map { it.lowercase(Locale.ROOT) }.toSet()
        val topLoved = top.take(10).map { it.lowercase(Locale.ROOT) }.toSet()

        fun score(song: Song): Int {
            val parts = QueueBuilder.artistSet(song.artist)
            if (parts.any { it in topVeryLoved }) return 20
            if (parts.any { it in topLoved }) return 10
            return 0
        }
        // sortedByDescending is stable, so songs with equal scores keep their order; for example
        // [a:0, b:10, c:0] becomes [b, a, c].
        return candidates.sortedByDescending { score(it) }
    }

    fun getInterestQueryForMood(mood: String): String {
        val topArtist = _topArtistsFlow.value.firstOrNull { it.isNotBlank() }
        // Example: with "Coldplay" first and mood "focus" the query is "Coldplay focus"; with no
        // artists it is "focus songs".
        return if (topArtist != null) "$topArtist $mood" else "$mood songs"
    }
}
