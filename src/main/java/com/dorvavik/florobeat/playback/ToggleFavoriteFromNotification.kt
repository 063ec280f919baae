package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.LikeState
import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.LikeStatus

/**
 * Sends the rating chosen from the notification. If the rate call fails, the
 * previous [LikeState] is restored, the notification buttons are refreshed and
 * the failure is logged.
 */
internal suspend fun toggleFavoriteFromNotification(service: PlaybackService, videoId: String, target: LikeStatus, previous: LikeStatus, currentSongArtist: String) { YtMusicRepository.rate(videoId, target).onFailure { LikeState.set(videoId, previous, currentSongArtist); service.mediaSession?.setCustomLayout(service.notificationButtons()); TrackLog.w("FloroBeat", "notification favorite failed: ${it.message}", videoId) } }
