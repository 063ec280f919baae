package com.dorvavik.florobeat.data.settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import org.json.JSONArray

/** Recent search queries, most recent first, kept across restarts. */
object SearchHistory {

    private const val MAX_ENTRIES = 20
    private const val KEY = "recent"

    private val _recent = MutableStateFlow<List<String>>(emptyList())
    val recent: StateFlow<List<String>> = _recent.asStateFlow()

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        val stored = context.getSharedPreferences("search_history", Context.MODE_PRIVATE)
        prefs = stored
        // An unreadable list starts empty rather than failing start-up.
        _recent.value = runCatching {
            val array = JSONArray(stored.getString(KEY, null) ?: "[]")
            List(array.length()) { array.getString(it) }
        }.getOrDefault(emptyList())
    }

    /** Moves [query] to the front; the same query in another letter case is kept once. */
    fun add(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        save { list -> (listOf(q) + list.filterNot { it.equals(q, ignoreCase = true) }).take(MAX_ENTRIES) }
    }

    fun remove(query: String) = save { list -> list - query }

    fun clear() = save { emptyList() }

    private fun save(change: (List<String>) -> List<String>) {
        val list = _recent.updateAndGet(change)
        // Before init, changes stay in memory only and are never written.
        prefs?.edit()?.putString(KEY, JSONArray(list).toString())?.apply()
    }
}
