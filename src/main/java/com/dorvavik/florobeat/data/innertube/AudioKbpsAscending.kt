/*
 * Orders audio candidates by bitrate, lowest first, using natural comparison of their kbps values.
 */
package com.dorvavik.florobeat.data.innertube

import java.util.Comparator

class AudioKbpsAscending : Comparator<StreamResolver.Audio> {
    override fun compare(o1: StreamResolver.Audio, o2: StreamResolver.Audio): Int {
        return compareValues(o1.kbps, o2.kbps)
    }
}
