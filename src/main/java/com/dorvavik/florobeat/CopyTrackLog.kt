/*
 * Builds a song's log text from the current nerd stats and copies it, then shows a toast with the
 * line count.
 */
package com.dorvavik.florobeat

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.dorvavik.florobeat.data.NerdStats
import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.model.Song

// Puts the track's log on the clipboard and toasts how many lines were copied.
internal suspend fun copyTrackLog(song: Song, clipboard: ClipboardManager, context: Context) {
    val text =
        TrackLog.forTrack(song, NerdStats.current.value)
    clipboard.setText(AnnotatedString(text))
    // Empty text counts as one line, and a trailing newline adds an empty last line.
    val lines = text.lineSequence().count()
    // The count both picks the plural form and fills the format.
    Toast.makeText(
        context,
        context.resources.getQuantityString(R.plurals.log_copied_line_count, lines, lines),
        Toast.LENGTH_SHORT,
    ).show()
}
