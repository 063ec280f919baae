/*
 * Answers null for every item, so no item gets a content type of its own.
 */
package com.dorvavik.florobeat.ui.screens

object DiscoverNullContentType : (Any?) -> Nothing? {
    override fun invoke(v: Any?): Nothing? = null
}
