/*
 * Logs in to Last.fm from the login form state. It initializes the client with the stored API key
 * and secret, then requests a mobile session. On success it saves the session and enables
 * scrobbling. Errors are written to lastfmError, and the loading flag is cleared after every
 * outcome.
 */
package com.dorvavik.florobeat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvavik.florobeat.data.scrobbling.LastFM
import com.dorvavik.florobeat.data.settings.AppSettings

suspend fun loginLastfm(
    context: Context,
    usernameInput: MutableState<String>,
    passwordInput: MutableState<String>,
    showLastfmLogin: MutableState<Boolean>,
    lastfmError: MutableState<String?>,
    lastfmLoading: MutableState<Boolean>
) {
    try {
        LastFM.initialize(AppSettings.lastfmApiKey.value, AppSettings.lastfmSecret.value)
        // The username is trimmed, but the password is passed exactly as typed.
        val result = LastFM.getMobileSession(usernameInput.value.trim(), passwordInput.value)
        result.onSuccess { auth ->
            AppSettings.setLastfmSessionKey(auth.session.key)
            AppSettings.setLastfmUsername(auth.session.name)
            AppSettings.setLastfmEnabled(true)
            showLastfmLogin.value = false
        }
        // A failed Result and a thrown exception both fall back to login_failed when they have no
        // message.
        result.onFailure { lastfmError.value = it.message ?: context.getString(R.string.login_failed) }
    } catch (e: Exception) {
        lastfmError.value = e.message ?: context.getString(R.string.login_failed)
    } finally {
        // This runs after success, failure and exception alike, so the loading indicator is always
        // reset.
        lastfmLoading.value = false
    }
}
