package com.dorvavik.florobeat.data.sponsorblock

import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.settings.AppSettings
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** One segment of a video, in seconds; [UUID] identifies it across loads. */
@Serializable
data class SponsorSegment(val segment: List<Double>, val UUID: String, val category: String) {
    val startMs: Long get() = (segment[0] * 1000).toLong()
    val endMs: Long get() = (segment[1] * 1000).toLong()
}

/** Reads SponsorBlock's crowd-sourced segments for a video. */
object SponsorBlockRepository {
    private val base: String
        get() = System.getProperty("florobeat.endpoint.sponsorblock", "https://sponsor.ajay.app").trimEnd('/')

    /** The segments of [videoId] in the chosen categories; none when it has none or on failure. */
    suspend fun getSegments(videoId: String): List<SponsorSegment> = withContext(Dispatchers.IO) {
        val categories = AppSettings.sponsorBlockCategories.value
        if (categories.isEmpty()) return@withContext emptyList()
        val url = "$base/api/skipSegments".toHttpUrl().newBuilder()
            .addQueryParameter("videoID", videoId)
            .addQueryParameter("categories", categories.joinToString(",", "[", "]") { "\"$it\"" })
            .build()
        runCatching {
            Innertube.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                when {
                    // 404 is SponsorBlock's answer for a video without segments.
                    r.code == 404 -> emptyList()
                    !r.isSuccessful -> throw IOException("HTTP ${r.code}")
                    else -> Innertube.json.decodeFromString(ListSerializer(SponsorSegment.serializer()), r.body.string())
                }
            }
        }.onFailure { TrackLog.w("FloroBeat", "SponsorBlock failed: ${it.message}", videoId) }
            .getOrDefault(emptyList())
    }
}
