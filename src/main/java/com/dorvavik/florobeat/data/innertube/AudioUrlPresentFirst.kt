/*
 * Puts candidates with a non-null URL first, since the swapped operands make true sort before
 * false.
 */
package com.dorvavik.florobeat.data.innertube

import java.util.Comparator

class AudioUrlPresentFirst : Comparator<StreamResolver.Audio> {
   override fun compare(o1: StreamResolver.Audio, o2: StreamResolver.Audio): Int {
      return compareValues(o2.url != null, o1.url != null)
   }
}
