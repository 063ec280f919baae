package com.dorvavik.florobeat.auth

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Saved YouTube Music sessions, kept in the app's preferences. Signing in is not done here: a
 * session saved with [save] (its cookie and the account's channel profiles) is what signs the app
 * in; [select] picks which account and profile the client acts as.
 */
class AuthStore(context: Context) {

    /** One channel of an account: the page id and data-sync id that scope requests to it. */
    @Serializable
    data class Profile(
        val profileId: String,
        val name: String,
        val pageId: String? = null,
        val dataSyncId: String? = null,
        val authUser: Int = 0,
    )

    @Serializable
    data class Session(
        val accountId: String,
        val cookie: String,
        val profiles: List<Profile> = emptyList(),
        val activeProfileId: String? = null,
    )

    private val prefs = context.getSharedPreferences("florobeat_auth", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    private var sessions: List<Session> = prefs.getString(KEY_SESSIONS, null)
        ?.let { runCatching { json.decodeFromString<List<Session>>(it) }.getOrNull() }
        .orEmpty()

    var activeAccountId: String? = prefs.getString(KEY_ACTIVE, null)
        private set

    private val _cookie = MutableStateFlow<String?>(null)
    /** The cookie the client currently sends; null when signed out. */
    val cookie: StateFlow<String?> = _cookie.asStateFlow()

    /** The selected account's session, else the most recently saved one. */
    val activeSession: Session?
        get() = sessions.firstOrNull { it.accountId == activeAccountId } ?: sessions.lastOrNull()

    /** Adds or replaces the session of [session]'s account. */
    fun save(session: Session) {
        sessions = sessions.filterNot { it.accountId == session.accountId } + session
        persist()
    }

    fun select(accountId: String, profileId: String?) {
        activeAccountId = accountId
        sessions = sessions.map { if (it.accountId == accountId) it.copy(activeProfileId = profileId) else it }
        persist()
    }

    /** Sets the cookie in use; a changed cookie (the service rotates them) is kept with the session. */
    fun setCookie(value: String?) {
        _cookie.value = value
        val active = activeSession ?: return
        if (value != null && value != active.cookie) save(active.copy(cookie = value))
    }

    private fun persist() {
        prefs.edit()
            .putString(KEY_SESSIONS, json.encodeToString(sessions))
            .putString(KEY_ACTIVE, activeAccountId)
            .apply()
    }

    private companion object {
        const val KEY_SESSIONS = "sessions"
        const val KEY_ACTIVE = "active_account"
    }
}
