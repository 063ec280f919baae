/*
 * Checks that TrackLog.forTrack builds a report for one song from a stream line taken from a
 * NerdStats.Snapshot, followed by only that song's log lines.
 */
package com.dorvavik.florobeat.data

import com.dorvavik.florobeat.data.model.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackLogTest {

    // Lines are kept under their own track only, newest last, and a long history keeps its tail.
    @Test
    fun forTrackHoldsThatTracksLinesAndSnapshot() {
        repeat(250) { TrackLog.d("FloroBeat", "line $it", "vid-a") }
        TrackLog.w("FloroBeat", "other track", "vid-b")
        TrackLog.i("FloroBeat", "no track")

        val text = TrackLog.forTrack(
            Song("vid-a", "Song A", "Artist A"),
            NerdStats.Snapshot("audio/flac", 900, 44100, 2, 16),
        )

        // Snapshot values turn into text as follows: the mime becomes FLAC, 44100 becomes 44.1
        // kHz, and the bit depth, channels and kbps follow.
        assertTrue(text.contains("Stream: FLAC · 44.1 kHz · 16-bit · 2 ch · 900 kbps"))
        // The report ends on the newest line with no trailing newline, each line carrying its
        // level letter, here D.
        assertTrue(text.endsWith("D line 249"))
        assertFalse(text.contains("line 49\n"))
        assertTrue(text.contains(" line 50\n"))
        assertFalse(text.contains("other track") || text.contains("no track"))
        // Counting the lines that contain " D line " confirms the cap is exactly 200.
        assertEquals(200, text.lines().count { it.contains(" D line ") })
    }
}
