package com.dorvavik.florobeat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.viewModelScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.BrowseType
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.interest.InterestService
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.ui.components.BottomTab
import com.dorvavik.florobeat.ui.components.GlassNavBar
import com.dorvavik.florobeat.ui.components.LocalHazeState
import com.dorvavik.florobeat.ui.components.LocalSongActions
import com.dorvavik.florobeat.ui.components.SongActionsOverlay
import com.dorvavik.florobeat.ui.components.PAGE_GUTTER
import com.dorvavik.florobeat.ui.components.QueueActionNotice
import com.dorvavik.florobeat.ui.components.QueueActionNoticeHost
import com.dorvavik.florobeat.ui.LOCAL_PLAYLIST
import com.dorvavik.florobeat.ui.MainViewModel
import com.dorvavik.florobeat.ui.removeFromPlaylist
import com.dorvavik.florobeat.ui.components.floatingtabbar.FloatingTabBarScrollConnection
import com.dorvavik.florobeat.ui.screens.DetailScreen
import com.dorvavik.florobeat.ui.player.EqualizerOverlay
import com.dorvavik.florobeat.ui.player.NowPlayingScreen
import com.dorvavik.florobeat.ui.player.convertedAudioId
import com.dorvavik.florobeat.ui.player.convertedFromVideo
import com.dorvavik.florobeat.ui.player.isFromYouTube
import com.dorvavik.florobeat.ui.player.keepVideoId
import com.dorvavik.florobeat.ui.player.switchingAudioVersion
import com.dorvavik.florobeat.ui.screens.ExploreScreen
import com.dorvavik.florobeat.ui.screens.HomeScreen
import com.dorvavik.florobeat.ui.screens.LibraryScreen
import com.dorvavik.florobeat.ui.screens.PlaylistPickerDialog
import com.dorvavik.florobeat.ui.screens.SettingsScreen
import com.dorvavik.florobeat.ui.screens.SearchScreen
import com.dorvavik.florobeat.ui.theme.FloroBeatTheme
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            FloroBeatTheme {
                FloroBeatApp(viewModel)
            }
        }
    }
}

@Composable
private fun FloroBeatApp(viewModel: MainViewModel) {
    val tabs = listOf(
        BottomTab(stringResource(R.string.home), Icons.Rounded.Home),
        BottomTab(stringResource(R.string.explore), Icons.Rounded.Explore),
        BottomTab(stringResource(R.string.library), Icons.Rounded.LibraryMusic),
        BottomTab(stringResource(R.string.settings), Icons.Rounded.Settings),
        // Last, so the bar draws it as its standalone icon tab.
        BottomTab(stringResource(R.string.search), Icons.Rounded.Search),
    )
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    val scrollConnection = remember { FloatingTabBarScrollConnection() }
    val hazeState = remember { HazeState() }
    var notice by remember { mutableStateOf<QueueActionNotice?>(null) }
    var noticeCount by remember { mutableIntStateOf(0) }
    val showQueueNotice: (String) -> Unit = remember { { message -> notice = QueueActionNotice(++noticeCount, message) } }
    val controller = rememberMediaController()
    val nowPlaying = rememberNowPlaying(controller)
    // "Prefer music only": a music video that becomes current is switched to its audio recording,
    // on the main thread that the controller asks for, whatever thread the composition's work resumes on.
    var previousId by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(nowPlaying.song?.videoId) {
        // Back from its recording (the sheet's or the notification's "Revert to original"), the video is kept.
        val id = nowPlaying.song?.videoId
        if (previousId != null && previousId == convertedAudioId.value && id == convertedFromVideo.value?.videoId) keepVideoId.value = id
        previousId = id
        val song = nowPlaying.song?.takeIf { AppSettings.preferMusicOnly.value && it.isFromYouTube() } ?: return@LaunchedEffect
        if (controller != null) withContext(Dispatchers.Main) {
            switchToMusicOnly(controller, switchingAudioVersion, keepVideoId, convertedFromVideo, convertedAudioId, song, automatic = true)
        }
    }
    val scope = rememberCoroutineScope()
    val detailStack by viewModel.detailStack.collectAsState()
    val owned by viewModel.ownedPlaylists.collectAsState()
    val context = LocalContext.current
    var playerOpen by rememberSaveable { mutableStateOf(false) }
    var equalizerOpen by remember { mutableStateOf(false) }
    // The song whose actions sheet shows; a long press on a song anywhere sets it.
    var sheetSong by remember { mutableStateOf<Song?>(null) }
    var pickerSong by remember { mutableStateOf<Song?>(null) }
    val openItem: (ShelfItem, HomeShelf) -> Unit = { item, shelf -> scope.launch { openShelfItem(controller, viewModel, item, shelf) } }
    // A notice stays for a few seconds; a newer one restarts the wait.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(2_500)
            notice = null
        }
    }

    CompositionLocalProvider(LocalHazeState provides hazeState, LocalSongActions provides { sheetSong = it }) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // The page: the bar's glass blurs it, and its scrolling collapses the bar.
            Box(Modifier.fillMaxSize().hazeSource(hazeState).nestedScroll(scrollConnection)) {
                // An opened album, playlist or artist covers the tabs until back pops it.
                val page = detailStack.lastOrNull()
                if (page != null) DetailScreen(viewModel, page, controller, nowPlaying.song, nowPlaying.isPlaying, openItem, showQueueNotice)
                else when (selectedTab) {
                    0 -> HomeScreen(
                        viewModel,
                        currentlyPlayingId = nowPlaying.song?.videoId,
                        onItemClick = openItem,
                        onMoodClick = { mood -> scope.launch { playQuery(controller, InterestService.getInterestQueryForMood(mood)) } },
                        onSeeAllMoods = { selectedTab = 1 },
                        onVibeClick = { query -> scope.launch { playQuery(controller, query) } },
                    )
                    1 -> ExploreScreen(viewModel, openItem)
                    2 -> LibraryScreen(viewModel, openItem)
                    3 -> SettingsScreen()
                    4 -> SearchScreen(
                        viewModel,
                        onSongClick = { songs, i -> scope.launch { playFrom(controller, songs, i, QueueSource(viewModel.query.value.trim(), PlaybackSourceType.SEARCH)) } },
                        onSongLongPress = { sheetSong = it },
                        onSongSwipe = { if (AppSettings.swipeToPlayNext.value) playNextSong(controller, it, viewModel.query.value.trim(), showQueueNotice, context) },
                        onBrowseClick = { viewModel.openDetail(it.browseId, it.type, it.thumbnailUrl, it.title, it.subtitle) },
                    )
                    else -> Unit
                }
            }
            Column(Modifier.align(Alignment.BottomCenter)) {
                QueueActionNoticeHost(notice, Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp))
                GlassNavBar(
                    tabs = tabs,
                    selectedIndex = selectedTab,
                    onTabSelected = { selectedTab = it },
                    scrollConnection = scrollConnection,
                    song = nowPlaying.song,
                    isPlaying = nowPlaying.isPlaying,
                    isLoading = nowPlaying.isLoading,
                    onPlayPause = { controller?.run { if (isPlaying) pause() else play() } },
                    onNext = { controller?.seekToNext() },
                    onPrevious = { controller?.seekToPrevious() },
                    onExpand = { playerOpen = true },
                )
            }
            // The player's content is white on the artwork's dark palette, so it takes the dark theme in either mode.
            if (playerOpen && controller != null) FloroBeatTheme(dark = true) { NowPlayingScreen(controller, onClose = { playerOpen = false }) }
            if (equalizerOpen) EqualizerOverlay(onClose = { equalizerOpen = false })
            pickerSong?.let { PlaylistPickerDialog(viewModel, it) { pickerSong = null } }
            sheetSong?.let { song ->
                // A song on the open page of a playlist the user may edit (as for its rename and delete) can come off it.
                val playlistPage = detailStack.lastOrNull()?.takeIf {
                    !playerOpen && (it.browseId.startsWith(LOCAL_PLAYLIST) || it.browseId in owned) && (it.songs as? UiState.Success)?.data.orEmpty().contains(song)
                }
                SongActionsOverlay(
                    song, controller, inPlayer = playerOpen, onDismiss = { sheetSong = null }, showQueueNotice = showQueueNotice,
                    onOpenAlbum = { playerOpen = false; viewModel.openDetail(it, BrowseType.ALBUM, song.thumbnailUrl, song.albumName.orEmpty(), song.artist) },
                    onOpenArtist = { playerOpen = false; viewModel.openDetail(it, BrowseType.ARTIST, null, song.artist, "") },
                    onAddToPlaylist = { pickerSong = it },
                    onRemoveFromPlaylist = playlistPage?.let { { viewModel.viewModelScope.launch { viewModel.removeFromPlaylist(it, song) } } },
                    onEqualizer = { equalizerOpen = true },
                )
            }
        }
    }
}
