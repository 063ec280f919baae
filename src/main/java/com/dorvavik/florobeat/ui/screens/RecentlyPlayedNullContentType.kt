/*
 * A content-type function that returns null for every item it receives.
 */
package com.dorvavik.florobeat.ui.screens

object RecentlyPlayedNullContentType : (Any?) -> Nothing? {
    override fun invoke(v: Any?): Nothing? = null
}
