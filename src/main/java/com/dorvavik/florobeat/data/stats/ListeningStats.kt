package com.dorvavik.florobeat.data.stats

import android.content.Context
import com.dorvavik.florobeat.data.LocalSongData
import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import java.io.File
import java.time.LocalDateTime
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Time listened to one song in one month, with the song as it was when last played. */
@Serializable
data class SongTally(val song: LocalSongData, val ms: Long = 0, val plays: Int = 0)

/**
 * One calendar month of listening. Artists, albums and genres are derived from [songs] when a
 * summary is built, so one record keeps them all in step.
 */
@Serializable
data class MonthStats(
    val songs: Map<String, SongTally> = emptyMap(),
    /** Milliseconds listened per hour of the day (0..23), for the habits page. */
    val hours: List<Long> = List(24) { 0L },
)

/** One ranked artist, album or genre. */
data class ReplayEntry(
    val title: String,
    val subtitle: String?,
    val thumbnailUrl: String?,
    val ms: Long,
    val plays: Int,
)

data class SongEntry(val song: Song, val ms: Long, val plays: Int)

/** What the Replay story shows for one period; lists are ranked by time listened. */
data class ReplaySummary(
    val period: ReplayPeriod,
    val totalMs: Long,
    val plays: Int,
    val songs: List<SongEntry>,
    val artists: List<ReplayEntry>,
    val albums: List<ReplayEntry>,
    /** Empty when the replayGenres setting is off. */
    val genres: List<ReplayEntry>,
    /** True while some listened artists still wait for their genre lookup. */
    val genresPending: Boolean,
    /** Hour of the day (0..23) with the most listening, or null with none. */
    val peakHour: Int?,
    /** Months in the period that have any listening. */
    val months: Int,
)

/**
 * Counts what is listened to, per calendar month, in a JSON file. [PlaybackService] reports each
 * finished listen through [record]; Replay, the home mixes and the backup read it.
 */
object ListeningStats {

    private const val TAG = "FloroBeat"

    internal val json = Json { ignoreUnknownKeys = true }
    internal val serializer = MapSerializer(String.serializer(), MonthStats.serializer())

    private val _months = MutableStateFlow<Map<String, MonthStats>>(emptyMap())
    /** Stats by month ("2026-12"); changes on every record and import. */
    val months: StateFlow<Map<String, MonthStats>> = _months.asStateFlow()

    private var file: File? = null

    fun init(context: Context) {
        val f = File(context.filesDir, "listening_stats.json")
        file = f
        // An unreadable file starts empty rather than failing start-up.
        _months.value = runCatching { json.decodeFromString(serializer, f.readText()) }.getOrDefault(emptyMap())
    }

    /**
     * Adds one listen of [song] lasting [listenedMs] to the current month. The caller reports
     * the time actually heard (pauses and skipped-over parts left out) once the song ends or is
     * left.
     */
    fun record(song: Song, listenedMs: Long) {
        if (listenedMs <= 0) return
        val now = LocalDateTime.now()
        val month = YearMonth.from(now).toString()
        _months.update { all ->
            val stats = all[month] ?: MonthStats()
            val old = stats.songs[song.videoId]
            val tally = SongTally(LocalSongData.from(song), (old?.ms ?: 0) + listenedMs, (old?.plays ?: 0) + 1)
            val hours = stats.hours.toMutableList().also { it[now.hour] += listenedMs }
            all + (month to MonthStats(stats.songs + (song.videoId to tally), hours))
        }
        // Genres are looked up online only while the user allows it.
        if (AppSettings.replayGenres.value) ArtistFacts.request(song.artist)
        save()
    }

    fun summary(period: ReplayPeriod): ReplaySummary {
        val all = _months.value
        val picked = when (period) {
            ReplayPeriod.THIS_MONTH -> listOfNotNull(all[YearMonth.now().toString()])
            ReplayPeriod.ALL_TIME -> all.values.toList()
        }
        // The same song over several months is one entry; its latest metadata wins.
        val songs = picked.flatMap { it.songs.values }
            .groupBy { it.song.videoId }
            .map { (_, tallies) -> SongEntry(tallies.last().song.toSong(), tallies.sumOf { it.ms }, tallies.sumOf { it.plays }) }
            .sortedByDescending { it.ms }
        val artists = rank(songs, { it.artist }) { it.song.albumName }
        val albums = rank(songs.filter { !it.song.albumName.isNullOrBlank() }, { it.albumName!! }) { it.song.artist }

        var pending = false
        val genres = if (!AppSettings.replayGenres.value) emptyList() else {
            val byGenre = mutableMapOf<String, MutableList<ReplayEntry>>()
            artists.forEach { artist ->
                val genre = ArtistFacts.genreOf(artist.title)
                if (genre == null) {
                    // Listens from before the setting was on are looked up now.
                    ArtistFacts.request(artist.title)
                    if (ArtistFacts.isPending(artist.title)) pending = true
                } else {
                    byGenre.getOrPut(genre) { mutableListOf() }.add(artist)
                }
            }
            byGenre.map { (genre, list) ->
                ReplayEntry(genre, list.first().title, list.first().thumbnailUrl, list.sumOf { it.ms }, list.sumOf { it.plays })
            }.sortedByDescending { it.ms }
        }
        val hours = LongArray(24).also { sums -> picked.forEach { m -> m.hours.forEachIndexed { h, ms -> sums[h] += ms } } }
        return ReplaySummary(
            period = period,
            totalMs = songs.sumOf { it.ms },
            plays = songs.sumOf { it.plays },
            songs = songs,
            artists = artists,
            albums = albums,
            genres = genres,
            genresPending = pending,
            peakHour = hours.indices.maxByOrNull { hours[it] }?.takeIf { hours[it] > 0 },
            months = picked.count { it.songs.isNotEmpty() },
        )
    }

    /** Groups [songs] by [key], ranked by time; the subtitle is the top song's [subtitle]. */
    private fun rank(songs: List<SongEntry>, key: (Song) -> String, subtitle: (SongEntry) -> String?): List<ReplayEntry> =
        songs.groupBy { key(it.song) }.map { (title, list) ->
            // songs is already ranked, so the first is this group's most listened song.
            ReplayEntry(title, subtitle(list.first()), list.first().song.thumbnailUrl, list.sumOf { it.ms }, list.sumOf { it.plays })
        }.sortedByDescending { it.ms }

    /** Replaces every month with [months], as a backup import does. */
    internal fun replaceAll(months: Map<String, MonthStats>) {
        _months.value = months
        save()
    }

    @Synchronized
    private fun save() {
        // Before init, stats stay in memory only and are never written.
        val f = file ?: return
        runCatching { f.writeText(json.encodeToString(serializer, _months.value)) }
            .onFailure { TrackLog.w(TAG, "Listening stats not saved: ${it.message}") }
    }
}
