/*
 * Wraps rankForPlayback as a function value that maps a JsonObject to a list of audio candidates.
 */
package com.dorvavik.florobeat.data.innertube

import kotlinx.serialization.json.JsonObject

internal class RankForPlayback : (JsonObject) -> List<StreamResolver.Audio> {
    override fun invoke(p0: JsonObject): List<StreamResolver.Audio> = StreamResolver.rankForPlayback(p0)
}
