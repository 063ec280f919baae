package com.dorvavik.florobeat.ui.screens

/**
 * Returns null for every item, so no item supplies a key of its own.
 */
internal object DetailSectionNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
