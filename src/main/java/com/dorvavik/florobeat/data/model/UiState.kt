/*
 * Describes a screen's load as still loading, loaded with its data, or failed with a message.
 */
package com.dorvavik.florobeat.data.model

/** A screen's load state. */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Success<out T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
