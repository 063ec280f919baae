package com.dorvavik.florobeat.data.innertube

import kotlinx.serialization.json.JsonObject

internal class RankForPlaybackSecond : (JsonObject) -> List<StreamResolver.Audio> {
    /**
     * Same delegation as RankForPlaybackFirst; both call rankForPlayback directly.
     */
    override fun invoke(p0: JsonObject): List<StreamResolver.Audio> = StreamResolver.rankForPlayback(p0)
}
