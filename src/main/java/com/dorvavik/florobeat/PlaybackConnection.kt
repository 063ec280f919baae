package com.dorvavik.florobeat

import android.content.ComponentName
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.playback.PlaybackService
import com.dorvavik.florobeat.playback.toSong

/** A MediaController connected to [PlaybackService] while the caller is in the composition; null until it connects. */
@Composable
fun rememberMediaController(): MediaController? {
    val context = LocalContext.current
    var controller by remember { mutableStateOf<MediaController?>(null) }
    DisposableEffect(context) {
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener({ controller = runCatching { future.get() }.getOrNull() }, ContextCompat.getMainExecutor(context))
        onDispose {
            controller = null
            MediaController.releaseFuture(future)
        }
    }
    return controller
}

/** What the bar shows: the playing song, and whether it plays or waits for its stream. */
data class NowPlaying(val song: Song?, val isPlaying: Boolean, val isLoading: Boolean)

@Composable
fun rememberNowPlaying(controller: MediaController?): NowPlaying {
    var state by remember { mutableStateOf(NowPlaying(null, isPlaying = false, isLoading = false)) }
    DisposableEffect(controller) {
        val c = controller ?: return@DisposableEffect onDispose {}
        fun read() {
            state = NowPlaying(
                c.currentMediaItem?.toSong(),
                c.isPlaying,
                c.playbackState == Player.STATE_BUFFERING && c.playWhenReady,
            )
        }
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = read()
        }
        read()
        c.addListener(listener)
        onDispose { c.removeListener(listener) }
    }
    return state
}
