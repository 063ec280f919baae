package com.dorvavik.florobeat

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.ui.MainViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: starts the stand-in server and points the app at it, launches
 * MainActivity under Robolectric (the host), waits for the first screen, prints the text on it and
 * writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launcher {
    // The stand-in server and the host's part come before the activity starts: the app's first
    // requests reach the server, and the activity binds PlaybackService at once.
    @get:Rule(order = 0)
    val host = PlaybackHost.rule()

    // The first rule, as on a device: view-model coroutines run on the real main looper, which the
    // v2 rule's test dispatcher would hold back.
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val home = compose.activity.getString(R.string.home)
        compose.waitUntil(20_000) { compose.onAllNodesWithText(home).fetchSemanticsNodes().isNotEmpty() }
        // The first screen has loaded once the home feed has come in (or failed).
        val viewModel = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        runCatching {
            compose.waitUntil(30_000) { viewModel.home.value !is UiState.Loading && MainViewModel.Feed.HOME !in viewModel.refreshing.value }
        }.onFailure { println("== home still loading: ${viewModel.home.value}, refreshing ${viewModel.refreshing.value} ==") }
        compose.waitForIdle()
        println("== FloroBeat on screen ==")
        screenText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
        val shot = File("target/screenshot.png")
        shot.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("== screenshot: ${shot.absolutePath} ==")
    }

    private fun screenText(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            node.children.flatMap { screenText(it) }
}
