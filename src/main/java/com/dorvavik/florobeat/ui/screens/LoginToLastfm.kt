package com.dorvavik.florobeat.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.scrobbling.LastFM
import com.dorvavik.florobeat.data.settings.AppSettings

/**
 * Performs Last.fm login from the settings screen.
 *
 * On success the session key and user name are stored, scrobbling is
 * enabled and the login dialog is closed; on failure the error message
 * (or a generic "login failed" text) is shown. The loading flag is
 * always cleared at the end.
 */
internal suspend fun loginToLastfm(
    context: Context,
    usernameInput: MutableState<String>,
    passwordInput: MutableState<String>,
    showLastfmLoginDialog: MutableState<Boolean>,
    lastfmError: MutableState<String?>,
    lastfmLoading: MutableState<Boolean>,
) {
    try {
        val key = AppSettings.lastfmApiKey.value
        val secret = AppSettings.lastfmSecret.value
        // The key and secret are read on each attempt, so changed credentials apply to the next
        // login without a restart.
        LastFM.initialize(key, secret)

        // Only the user name is trimmed; the password is sent exactly as typed.
        val username = usernameInput.value.trim()
        val password = passwordInput.value
        val result = LastFM.getMobileSession(username, password)

        result.onSuccess { auth ->
            AppSettings.setLastfmSessionKey(auth.session.key)
            AppSettings.setLastfmUsername(auth.session.name)
            AppSettings.setLastfmEnabled(true)
            // The dialog closes only on success and stays open on failure to show the error.
            showLastfmLoginDialog.value = false
        }

        result.onFailure { throwable ->
            val message = throwable.message ?: context.getString(R.string.login_failed)
            lastfmError.value = message
        }
    } catch (e: Exception) {
        // Thrown exceptions are reported the same way as a failed result.
        val message = e.message ?: context.getString(R.string.login_failed)
        lastfmError.value = message
    } finally {
        // Runs after success, a failed result and a caught exception alike.
        lastfmLoading.value = false
    }
}
