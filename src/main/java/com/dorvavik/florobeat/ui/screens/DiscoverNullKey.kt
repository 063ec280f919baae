package com.dorvavik.florobeat.ui.screens

object DiscoverNullKey : (Any?) -> Nothing? {
    override fun invoke(v: Any?): Nothing? = null
}
