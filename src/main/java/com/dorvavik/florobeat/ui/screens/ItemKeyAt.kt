/*
 * Adapts a per-item key function so it looks items up by index.
 */
package com.dorvavik.florobeat.ui.screens

private class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) :
    Function1<Int?, Any?> {

    override fun invoke(i: Int?): Any? = key(items[i!!])
}
