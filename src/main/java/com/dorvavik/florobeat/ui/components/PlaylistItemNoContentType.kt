package com.dorvavik.florobeat.ui.components

/** Default per-item value for the playlist list: always null. */
object PlaylistItemNoContentType : ((Any?) -> Any?) {
    /**
     * Returns null for every item, so no per-item value is supplied.
     */
    override fun invoke(item: Any?): Nothing? = null
}
