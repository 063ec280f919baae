/*
 * Adapts the view model's mood or genre opening into a function that takes the chosen MoodGenre.
 */
package com.dorvavik.florobeat

import com.dorvavik.florobeat.data.model.MoodGenre
import com.dorvavik.florobeat.ui.MainViewModel

internal class OpenMoodGenreAction(private val viewModel: MainViewModel) : (MoodGenre) -> Unit {
    override fun invoke(genre: MoodGenre) = viewModel.openMoodGenre(genre)
}
