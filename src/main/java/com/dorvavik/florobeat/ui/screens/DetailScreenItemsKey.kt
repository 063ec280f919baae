package com.dorvavik.florobeat.ui.screens

/** Lazy list key for a plain item, taken from the given key function. */
class DetailScreenItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key function sees only the item, not its position.
     */
    override fun invoke(position: Int): Any {
        return key(items[position])
    }
}
