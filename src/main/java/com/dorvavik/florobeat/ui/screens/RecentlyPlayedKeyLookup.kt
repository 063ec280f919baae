/*
 * Maps a list index to the key computed for the item there.
 */
package com.dorvavik.florobeat.ui.screens

class RecentlyPlayedKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(idx: Int) = key(items[idx])
}
