package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.UiState

/** Loads the signed-in library for [identity]; a result for another listener is dropped. */
internal suspend fun MainViewModel.fetchLibrary(identity: String) {
    val page = YtMusicRepository.library()
    if (identity != listenerKey()) return
    _library.value = page.fold({ UiState.Success(it) }, { UiState.Error(friendly(it)) })
}
