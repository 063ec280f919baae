package com.dorvavik.florobeat.playback

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dorvavik.florobeat.data.NerdStats
import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.sources.SourceKind
import com.dorvavik.florobeat.data.sources.SourceRegistry
import com.dorvavik.florobeat.data.sources.SourceResolver
import com.dorvavik.florobeat.data.sources.SourceStream
import com.dorvavik.florobeat.data.sources.TrackMatcher
import com.dorvavik.florobeat.data.sources.elsewhereBest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/*
 * The service's use of the addon sources: a source's copy of a track when YouTube has no stream
 * for it, and a better copy than YouTube's AAC while it plays.
 */

/** What each queued video id is, so the loader thread (which sees only the id) can look it up elsewhere. */
private val targets = ConcurrentHashMap<String, TrackMatcher.Target>()

/** Songs whose better copy had another length; they stay on YouTube. */
private val declined: MutableSet<String> = ConcurrentHashMap.newKeySet()

/** The last look for a better copy; the next one waits for it. */
private var betterCopyLook: Job? = null

/** An upgraded copy must be this close in length to the one it replaces, or it is another recording. */
internal val PlaybackService.upgradeLengthSlackMs: Long get() = 2_000L

/** Called on the main thread when the queue changes: notes the target of every queued song. */
internal fun PlaybackService.rememberSourceTargets(p: Player) {
    for (i in 0 until p.mediaItemCount) {
        val item = p.getMediaItemAt(i)
        // The queue's latest details win: a song queued again under other details is looked up by those.
        if (item.localConfiguration?.uri?.scheme == null) targets[item.mediaId] = TrackMatcher.targetOf(item.toSong())
    }
}

/**
 * The stream to play [videoId] from: YouTube's, or when YouTube has none, a source's copy of the
 * same track found within 20 s. The lookup starts only when YouTube has failed.
 */
internal suspend fun resolveOrSubstitute(videoId: String, youTube: suspend () -> String): SourceStream = coroutineScope {
    val target = targets[videoId]
    val lookup = async(start = CoroutineStart.LAZY) {
        target?.let { lookupTargetWithTimeout(it) } ?: throw IOException("no source has a copy of $videoId")
    }
    val result = runCatching { SourceStream(youTube()) }
    try {
        val substitute = awaitLookupIfFailed(result, lookup) ?: return@coroutineScope result.getOrThrow()
        TrackLog.i("FloroBeat", "YouTube has no stream (${result.exceptionOrNull()?.message}); playing a substitute at ${substitute.format.summary}", videoId)
        NerdStats.onSourceStream(videoId, substitute.format, sourceName(substitute))
        passThroughStream(substitute)
    } catch (e: IOException) {
        // Neither YouTube nor a source: the player's retries report YouTube's failure.
        throw IOException(result.exceptionOrNull()?.message ?: e.message, result.exceptionOrNull() ?: e)
    } finally {
        lookup.cancel()
    }
}

/** Called when the current song first plays: looks for a better copy once earlier looks are done. */
internal fun PlaybackService.onSongStarted(p: ExoPlayer) {
    val previous = betterCopyLook
    betterCopyLook = scope.launch { lookForBetterCopyAfterFirstPass(this@onSongStarted, previous, p) }
}

/**
 * Looks for a copy of the playing song that beats YouTube's AAC and, when there is one, plays on
 * from it at the same position, after its first bytes are cached. If the copy turns out to have
 * another length it is another recording: the YouTube stream is put back.
 */
internal suspend fun PlaybackService.lookForBetterCopy(player: ExoPlayer) {
    val current = player.currentMediaItem ?: return
    val mediaId = current.mediaId
    if (current.localConfiguration?.uri?.scheme != null || mediaId in declined) return
    // A substitute from a source already plays in place of YouTube's stream.
    if (NerdStats.declaredFormat(mediaId)?.let(SourceResolver::beatsYouTubeAac) == true) return
    val target = targets[mediaId] ?: TrackMatcher.targetOf(current.toSong())
    val youTube = SourceRegistry.active().firstOrNull { it.kind == SourceKind.YOUTUBE }?.configId.orEmpty()
    val elsewhere = SourceResolver.rankedAbove(youTube, SourceRegistry.active())
    if (elsewhere.isEmpty() || target.title.isBlank()) return
    NerdStats.onLosslessRaceStart(mediaId)
    val found = try {
        coroutineScope { elsewhereBest(elsewhere, target, strictLength = target.durationSec != null, wantsLossless = true) }
    } finally {
        NerdStats.onLosslessRaceEnd(mediaId)
    }
    val stream = found?.second ?: return
    if (!SourceResolver.beatsYouTubeAac(stream.format) || player.currentMediaItem?.mediaId != mediaId) return
    TrackLog.i("FloroBeat", "better copy from ${found.first.displayName}: ${stream.format.summary}", mediaId)
    warmUpgradedRange(stream.url)
    if (player.currentMediaItem?.mediaId != mediaId) return discardUpgradedRendition(stream.url)
    val preDuration = player.duration
    val original = player.currentMediaItem ?: return
    // The source's stream URL plays as is; the item keeps its id and metadata.
    val upgraded = original.buildUpon().setUri(stream.url).build()
    NerdStats.onSourceStream(mediaId, stream.format, found.first.displayName)
    replayAsManifestTask(null, mediaId, upgraded, player.currentPosition)
    if (awaitUpgradeAgreed(this, preDuration, mediaId)) {
        // YouTube's bytes of this song are no longer read.
        original.localConfiguration?.uri?.let { scope.launch(Dispatchers.IO) { discardRenditionAfterDelay(it) } }
    } else if (player.currentMediaItem?.mediaId == mediaId) {
        TrackLog.w("FloroBeat", "the copy's length disagrees with YouTube's; back to YouTube", mediaId)
        NerdStats.clearDeclared(mediaId)
        declined += mediaId
        replayAsManifestTask(upgraded.localConfiguration?.uri, mediaId, original, player.currentPosition)
    }
}

private fun sourceName(stream: SourceStream): String? =
    SourceRegistry.configs.value.firstOrNull { it.id == stream.sourceConfigId }?.name
