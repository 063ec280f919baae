/*
 * Orders audio candidates by bitrate, highest first, by swapping the operands passed to
 * compareValues.
 */
package com.dorvavik.florobeat.data.innertube

import java.util.Comparator

class AudioKbpsDescending : Comparator<StreamResolver.Audio> {
    override fun compare(o1: StreamResolver.Audio, o2: StreamResolver.Audio): Int {
        return compareValues(o2.kbps, o1.kbps)
    }
}
