package com.dorvavik.florobeat.data.innertube

import kotlin.Pair
import org.schabi.newpipe.extractor.stream.AudioStream

internal class PickForQualityRef : (List<Pair<Int, AudioStream>>) -> AudioStream? {
    /**
     * Matches the select parameter type of extractStream and delegates to pickForQuality.
     */
    override fun invoke(p0: List<Pair<Int, AudioStream>>): AudioStream? = StreamResolver.pickForQuality(p0)
}
